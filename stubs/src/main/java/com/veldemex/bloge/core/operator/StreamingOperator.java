// Stand-in for the graph engine's streaming operator; the engine itself is not in this repository.
package com.veldemex.bloge.core.operator;

/**
 * Runs like any operator; its call sites have kind STREAMING.
 */
@FunctionalInterface
public interface StreamingOperator<I, O> extends Operator<I, O> {
}
