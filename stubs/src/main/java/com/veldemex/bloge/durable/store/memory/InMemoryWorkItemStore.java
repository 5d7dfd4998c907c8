// Stand-in for the graph engine's in-memory work item store; the engine itself is not in this repository.
package com.veldemex.bloge.durable.store.memory;

import com.veldemex.bloge.core.runtime.execution.ExecutionStore;
import com.veldemex.bloge.core.runtime.work.WorkItemStore;
import com.veldemex.bloge.core.spi.TimeSource;

/**
 * Holds its clock and execution store; nothing in this repository calls a member.
 */
public record InMemoryWorkItemStore(TimeSource timeSource, ExecutionStore executionStore) implements WorkItemStore {
}
