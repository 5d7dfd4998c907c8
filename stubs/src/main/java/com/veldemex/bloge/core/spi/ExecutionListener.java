// Stand-in for the graph engine's listener contract; the engine itself is not in this repository.
package com.veldemex.bloge.core.spi;

import com.veldemex.bloge.core.spi.event.NodeEvent;

import java.time.Duration;

/**
 * The engine calls the event methods only; their defaults hand on to the legacy methods.
 */
public interface ExecutionListener {
    default void onNodeStart(NodeEvent.NodeStartEvent event) {
    }

    default void onNodeComplete(NodeEvent.NodeCompleteEvent event) {
        onNodeComplete(event.graphName(), event.nodeId(), event.output(), event.elapsed());
    }

    default void onNodeFailed(NodeEvent.NodeFailedEvent event) {
    }

    default void onNodeSkipped(NodeEvent.NodeSkippedEvent event) {
        onNodeSkipped(event.graphName(), event.nodeId(), event.reason());
    }

    default void onNodeComplete(String graphName, String nodeId, Object output, Duration elapsed) {
    }

    default void onNodeSkipped(String graphName, String nodeId, String reason) {
    }
}
