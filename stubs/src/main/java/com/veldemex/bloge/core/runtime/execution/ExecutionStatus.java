// Stand-in for the graph engine's execution status; the engine itself is not in this repository.
package com.veldemex.bloge.core.runtime.execution;

public enum ExecutionStatus {
    RUNNING,
    COMPLETED,
    FAILED,
    SUSPENDED
}
