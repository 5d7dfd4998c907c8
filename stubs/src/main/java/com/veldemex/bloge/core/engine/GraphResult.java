// Stand-in for the graph engine's run result; the engine itself is not in this repository.
package com.veldemex.bloge.core.engine;

import com.veldemex.bloge.core.context.NodeResults;
import com.veldemex.bloge.core.model.NodeError;
import com.veldemex.bloge.core.model.NodeStatus;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GraphResult {
    private final Map<String, NodeStatus> statusMap;
    private final NodeResults results;
    private final List<NodeError> errors;
    private final List<CompensationResult> compensationResults;

    public GraphResult(Map<String, NodeStatus> statusMap, NodeResults results, List<NodeError> errors,
                       List<CompensationResult> compensationResults) {
        this.statusMap = Collections.unmodifiableMap(new LinkedHashMap<>(statusMap));
        this.results = results;
        this.errors = List.copyOf(errors);
        this.compensationResults = List.copyOf(compensationResults);
    }

    /**
     * No node FAILED and none SUSPENDED.
     */
    public boolean isSuccess() {
        return !statusMap.containsValue(NodeStatus.FAILED) && !isSuspended();
    }

    public boolean isSuspended() {
        return statusMap.containsValue(NodeStatus.SUSPENDED);
    }

    public Map<String, NodeStatus> statusMap() {
        return statusMap;
    }

    public NodeResults results() {
        return results;
    }

    public List<NodeError> errors() {
        return errors;
    }

    public List<CompensationResult> compensationResults() {
        return compensationResults;
    }
}
