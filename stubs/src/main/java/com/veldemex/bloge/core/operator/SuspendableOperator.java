// Stand-in for the graph engine's suspendable operator; the engine itself is not in this repository.
package com.veldemex.bloge.core.operator;

/**
 * An operator that may suspend its node by throwing {@link SuspendException}.
 */
@FunctionalInterface
public interface SuspendableOperator<I, O> extends Operator<I, O> {
}
