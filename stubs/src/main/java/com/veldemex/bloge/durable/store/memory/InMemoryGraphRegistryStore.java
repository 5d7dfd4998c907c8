// Stand-in for the graph engine's in-memory graph registry store; the engine itself is not in this repository.
package com.veldemex.bloge.durable.store.memory;

import com.veldemex.bloge.core.runtime.registry.GraphRegistryStore;
import com.veldemex.bloge.core.spi.TimeSource;

/**
 * Holds its clock; nothing in this repository calls a member.
 */
public record InMemoryGraphRegistryStore(TimeSource timeSource) implements GraphRegistryStore {
}
