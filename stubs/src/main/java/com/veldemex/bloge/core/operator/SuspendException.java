// Stand-in for the graph engine's suspension signal; the engine itself is not in this repository.
package com.veldemex.bloge.core.operator;

/**
 * Thrown by a {@link SuspendableOperator} to suspend its node.
 */
public class SuspendException extends RuntimeException {
    public SuspendException(String message) {
        super(message);
    }
}
