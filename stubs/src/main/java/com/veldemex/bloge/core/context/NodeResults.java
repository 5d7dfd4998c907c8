// Stand-in for the graph engine's node results; the engine itself is not in this repository.
package com.veldemex.bloge.core.context;

import java.util.Collections;
import java.util.Map;

/**
 * Outputs of the nodes that completed so far, by node id.
 */
public final class NodeResults {
    private final Map<String, Object> results;

    public NodeResults(Map<String, Object> results) {
        this.results = Collections.unmodifiableMap(results);
    }

    public Map<String, Object> getResults() {
        return results;
    }
}
