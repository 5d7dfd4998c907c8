package com.veldemex.bloge.test.snapshot;

import com.veldemex.bloge.core.spi.ExecutionListener;
import com.veldemex.bloge.core.spi.event.NodeEvent;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lightweight {@link ExecutionListener} that captures node outputs directly from
 * runtime events.
 *
 * <p>Thread-safe: events may be written concurrently.
 */
public final class SnapshotCapturingListener implements ExecutionListener {

    /**
     * Copy-on-write lists accept concurrent appends without external locking and keep arrival
     * order.
     */
    private final CopyOnWriteArrayList<String> completed = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<String> skipped = new CopyOnWriteArrayList<>();
    private final Map<String, Object> outputs = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public void onNodeComplete(NodeEvent.NodeCompleteEvent event) {
        completed.add(event.nodeId());
        // When a node completes again, its id is recorded twice, but its output is replaced and
        // keeps its original map position.
        outputs.put(event.nodeId(), event.output());
    }

    @Override
    public void onNodeSkipped(NodeEvent.NodeSkippedEvent event) {
        skipped.add(event.nodeId());
    }

    @Override
    public void onNodeComplete(String graphName, String nodeId, Object output, Duration elapsed) {
        // Legacy callbacks are wrapped into event objects so both paths record the same way. The
        // elapsed value fills both duration slots.
        onNodeComplete(new NodeEvent.NodeCompleteEvent(graphName, nodeId, null, output, elapsed, elapsed, null));
    }

    @Override
    public void onNodeSkipped(String graphName, String nodeId, String reason) {
        onNodeSkipped(new NodeEvent.NodeSkippedEvent(graphName, nodeId, reason));
    }

    /** Ordered list of completed node ids as seen by events. */
    public List<String> completedNodes() {
        return List.copyOf(completed);
    }

    /** Ordered list of skipped node ids. */
    public List<String> skippedNodes() {
        return List.copyOf(skipped);
    }

    /** Map of node id to output captured from completion events. */
    public Map<String, Object> nodeOutputs() {
        // Copying iterates the map, and a synchronized map must be locked manually while it is
        // iterated.
        synchronized (outputs) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(outputs));
        }
    }

    /** Clears all captured events (useful for multi-run tests). */
    public void reset() {
        completed.clear();
        skipped.clear();
        synchronized (outputs) {
            outputs.clear();
        }
    }
}
