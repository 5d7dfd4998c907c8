// Stand-in for the graph engine's event matcher store contract; the engine itself is not in this repository.
package com.veldemex.bloge.core.runtime.event;

/**
 * Nothing in this repository calls a member; the type is handed around only.
 */
public interface EventMatcherStore {
}
