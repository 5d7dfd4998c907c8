// Stand-in for the graph engine's in-memory execution store; the engine itself is not in this repository.
package com.veldemex.bloge.durable.store.memory;

import com.veldemex.bloge.core.runtime.execution.ExecutionRecord;
import com.veldemex.bloge.core.runtime.execution.ExecutionStatus;
import com.veldemex.bloge.core.runtime.execution.ExecutionStore;
import com.veldemex.bloge.core.spi.TimeSource;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Execution records in creation order, stamped by the given clock.
 */
public final class InMemoryExecutionStore implements ExecutionStore {
    private final TimeSource timeSource;
    private final Map<String, ExecutionRecord> records = new LinkedHashMap<>();

    public InMemoryExecutionStore(TimeSource timeSource) {
        this.timeSource = Objects.requireNonNull(timeSource, "timeSource");
    }

    @Override
    public synchronized ExecutionRecord create(String graphName) {
        Instant now = timeSource.now();
        ExecutionRecord record = new ExecutionRecord(
                UUID.randomUUID().toString(), graphName, ExecutionStatus.RUNNING, now, now);
        records.put(record.executionId(), record);
        return record;
    }

    /**
     * An unknown execution throws IllegalArgumentException.
     */
    @Override
    public synchronized void updateStatus(String executionId, ExecutionStatus status) {
        ExecutionRecord record = find(executionId).orElseThrow(
                () -> new IllegalArgumentException("Unknown execution: " + executionId));
        records.put(executionId, new ExecutionRecord(executionId, record.graphName(),
                Objects.requireNonNull(status, "status"), record.createdAt(), timeSource.now()));
    }

    @Override
    public synchronized Optional<ExecutionRecord> find(String executionId) {
        return Optional.ofNullable(records.get(executionId));
    }

    @Override
    public synchronized List<ExecutionRecord> findByGraph(String graphName) {
        return records.values().stream().filter(record -> record.graphName().equals(graphName)).toList();
    }
}
