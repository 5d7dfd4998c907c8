// Stand-in for the graph engine's compensation result; the engine itself is not in this repository.
package com.veldemex.bloge.core.engine;

/**
 * Result of one compensation. No graph in this repository declares a compensation.
 */
public final class CompensationResult {
    private final String nodeId;
    private final String operatorRef;
    private final Object output;
    private final Exception error;

    public CompensationResult(String nodeId, String operatorRef, Object output, Exception error) {
        this.nodeId = nodeId;
        this.operatorRef = operatorRef;
        this.output = output;
        this.error = error;
    }

    public String nodeId() {
        return nodeId;
    }

    public String operatorRef() {
        return operatorRef;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Object output() {
        return output;
    }

    public Exception error() {
        return error;
    }
}
