// Stand-in for the graph engine's node events; the engine itself is not in this repository.
package com.veldemex.bloge.core.spi.event;

import java.time.Duration;

public sealed interface NodeEvent {
    record NodeStartEvent(String graphName, String nodeId) implements NodeEvent {
    }

    record NodeCompleteEvent(String graphName, String nodeId, String executionId, Object output,
                             Duration elapsed, Duration operatorElapsed, String operatorRef) implements NodeEvent {
    }

    record NodeFailedEvent(String graphName, String nodeId, Exception error) implements NodeEvent {
    }

    record NodeSkippedEvent(String graphName, String nodeId, String reason) implements NodeEvent {
    }
}
