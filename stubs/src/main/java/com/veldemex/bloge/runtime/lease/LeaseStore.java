// Stand-in for the graph engine's lease store contract; the engine itself is not in this repository.
package com.veldemex.bloge.runtime.lease;

/**
 * Nothing in this repository calls a member; the type is handed around only.
 */
public interface LeaseStore {
}
