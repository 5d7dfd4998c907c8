// Stand-in for the graph engine's execution control model; the engine itself is not in this repository.
package com.veldemex.bloge.core.control;

/**
 * An identity that issues execution control permits; two authorities are the same only when they
 * are the same instance.
 */
public final class ExecutionControlAuthority {
    private ExecutionControlAuthority() {
    }

    public static ExecutionControlAuthority create() {
        return new ExecutionControlAuthority();
    }
}
