// Stand-in for the graph engine's execution store contract; the engine itself is not in this repository.
package com.veldemex.bloge.core.runtime.execution;

import java.util.List;
import java.util.Optional;

public interface ExecutionStore {
    /**
     * Creates a RUNNING execution of the graph.
     */
    ExecutionRecord create(String graphName);

    void updateStatus(String executionId, ExecutionStatus status);

    Optional<ExecutionRecord> find(String executionId);

    List<ExecutionRecord> findByGraph(String graphName);
}
