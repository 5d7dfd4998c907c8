// Stand-in for the graph engine's in-memory checkpoint store; the engine itself is not in this repository.
package com.veldemex.bloge.durable.store.memory;

import com.veldemex.bloge.core.runtime.checkpoint.ExecutionCheckpointStore;
import com.veldemex.bloge.core.runtime.execution.ExecutionStore;
import com.veldemex.bloge.core.spi.TimeSource;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Checkpoints of known executions, each stamped by the given clock; the latest one wins.
 */
public final class InMemoryExecutionCheckpointStore implements ExecutionCheckpointStore {
    private final TimeSource timeSource;
    private final ExecutionStore executionStore;
    private final Map<String, List<Checkpoint>> checkpoints = new HashMap<>();

    public InMemoryExecutionCheckpointStore(TimeSource timeSource, ExecutionStore executionStore) {
        this.timeSource = Objects.requireNonNull(timeSource, "timeSource");
        this.executionStore = Objects.requireNonNull(executionStore, "executionStore");
    }

    @Override
    public synchronized void save(String executionId, String data) {
        if (executionStore.find(executionId).isEmpty()) {
            throw new IllegalArgumentException("Unknown execution: " + executionId);
        }
        checkpoints.computeIfAbsent(executionId, id -> new ArrayList<>())
                .add(new Checkpoint(Objects.requireNonNull(data, "data"), timeSource.now()));
    }

    @Override
    public synchronized Optional<String> latest(String executionId) {
        List<Checkpoint> saved = checkpoints.getOrDefault(executionId, List.of());
        return saved.isEmpty() ? Optional.empty() : Optional.of(saved.getLast().data());
    }

    private record Checkpoint(String data, Instant savedAt) {
    }
}
