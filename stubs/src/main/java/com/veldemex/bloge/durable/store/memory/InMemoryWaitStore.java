// Stand-in for the graph engine's in-memory wait store; the engine itself is not in this repository.
package com.veldemex.bloge.durable.store.memory;

import com.veldemex.bloge.core.runtime.execution.ExecutionStore;
import com.veldemex.bloge.core.runtime.wait.WaitStore;
import com.veldemex.bloge.core.spi.TimeSource;

/**
 * Holds its clock and execution store; nothing in this repository calls a member.
 */
public record InMemoryWaitStore(TimeSource timeSource, ExecutionStore executionStore) implements WaitStore {
}
