// Stand-in for the graph engine's checkpoint store contract; the engine itself is not in this repository.
package com.veldemex.bloge.core.runtime.checkpoint;

import java.util.Optional;

public interface ExecutionCheckpointStore {
    /**
     * An unknown execution throws IllegalArgumentException.
     */
    void save(String executionId, String data);

    Optional<String> latest(String executionId);
}
