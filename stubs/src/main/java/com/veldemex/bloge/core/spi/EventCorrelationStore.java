// Stand-in for the graph engine's event correlation store; the engine itself is not in this repository.
package com.veldemex.bloge.core.spi;

/**
 * Nothing in this repository calls a member; the type is handed around only.
 */
public interface EventCorrelationStore {
}
