// Stand-in for the graph engine's in-memory lease store; the engine itself is not in this repository.
package com.veldemex.bloge.durable.store.memory;

import com.veldemex.bloge.core.spi.TimeSource;
import com.veldemex.bloge.runtime.lease.LeaseStore;

/**
 * Holds its clock; nothing in this repository calls a member.
 */
public record InMemoryLeaseStore(TimeSource timeSource) implements LeaseStore {
}
