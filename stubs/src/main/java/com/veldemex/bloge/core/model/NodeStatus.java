// Stand-in for the graph engine's node status; the engine itself is not in this repository.
package com.veldemex.bloge.core.model;

public enum NodeStatus {
    COMPLETED,
    FAILED,
    SKIPPED,
    SUSPENDED
}
