/*
 * Holds an immutable record of one graph run (executed and skipped node names, per-node outputs
 * and final statuses) for snapshot comparison, with a round trip through JSON. capture copies
 * these from a listener and a GraphResult, toJson writes them as sorted maps, and fromJson
 * rebuilds a snapshot through the private constructor with any saved host types. The comparison
 * mode governs equality: SEMANTIC compares outputs through SnapshotValueSemantics, while
 * HOST_STRICT also requires equal host-type maps, collected from outputs at construction or read
 * back from JSON. Node lists are compared as sets.
 */
package com.veldemex.bloge.test.snapshot;

import com.veldemex.bloge.core.engine.GraphResult;
import com.veldemex.bloge.core.model.NodeStatus;
import com.veldemex.bloge.core.spi.JsonCodec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * 图执行快照。
 *
 * <p>快照通过 {@link #toJson()} 使用 {@link JsonCodec} (DEFAULT) 序列化。
 */
public final class GraphExecutionSnapshot {

    private final List<String> executedNodes;
    private final List<String> skippedNodes;
    private final Map<String, Object> nodeOutputs;
    private final Map<String, NodeStatus> statusMap;
    private final SnapshotComparisonMode comparisonMode;
    /**
     * Empty unless the mode is HOST_STRICT.
     */
    private final Map<String, String> hostTypes;

    public GraphExecutionSnapshot(
            List<String> executedNodes,
            List<String> skippedNodes,
            Map<String, Object> nodeOutputs,
            Map<String, NodeStatus> statusMap) {
        this(executedNodes, skippedNodes, nodeOutputs, statusMap, SnapshotComparisonMode.SEMANTIC);
    }

    public GraphExecutionSnapshot(
            List<String> executedNodes,
            List<String> skippedNodes,
            Map<String, Object> nodeOutputs,
            Map<String, NodeStatus> statusMap,
            SnapshotComparisonMode comparisonMode) {
        // Null saved host types tell the main constructor to collect them from the outputs.
        this(executedNodes, skippedNodes, nodeOutputs, statusMap, new SnapshotMetadata(comparisonMode, null));
    }

    private GraphExecutionSnapshot(
            List<String> executedNodes,
            List<String> skippedNodes,
            Map<String, Object> nodeOutputs,
            Map<String, NodeStatus> statusMap,
            SnapshotMetadata metadata) {

        // Each collection is copied, so later changes to the caller's lists or maps do not reach
        // the snapshot; List.copyOf throws on null elements, while the map copies allow null
        // values.
        this.executedNodes = List.copyOf(executedNodes);
        this.skippedNodes = List.copyOf(skippedNodes);
        this.nodeOutputs = Collections.unmodifiableMap(new LinkedHashMap<>(nodeOutputs));
        this.statusMap = Collections.unmodifiableMap(new LinkedHashMap<>(statusMap));
        // A null mode fails here with NullPointerException.
        this.comparisonMode = Objects.requireNonNull(metadata.comparisonMode(), "comparisonMode");
        // HOST_STRICT with saved types (the fromJson path) copies them; HOST_STRICT without them
        // collects types from the outputs; every other mode stores an empty map.
        this.hostTypes = comparisonMode == SnapshotComparisonMode.HOST_STRICT
                ? metadata.persistedHostTypes() == null
                ? SnapshotValueSemantics.collectHostTypes(this.nodeOutputs)
                : Map.copyOf(metadata.persistedHostTypes())
                : Map.of();
    }

    // ── 从 GraphResult 构造 ───────────────────────────────────────────────

    /**
     * 从 {@link GraphResult} 和 {@link SnapshotCapturingListener} 构造快照。
     * 跳过的节点取自 listener 捕获的 {@code skippedNodes()}，并按名称排序。
     */
    public static GraphExecutionSnapshot capture(GraphResult result, SnapshotCapturingListener listener) {
        return capture(result, listener, SnapshotComparisonMode.SEMANTIC);
    }

    public static GraphExecutionSnapshot capture(
            GraphResult result, SnapshotCapturingListener listener, SnapshotComparisonMode comparisonMode) {
        Objects.requireNonNull(result, "result");
        Objects.requireNonNull(listener, "listener");

        // Completed nodes keep the listener's order and skipped ones are sorted; equality ignores
        // both orders, but toJson keeps them.
        List<String> executed = listener.completedNodes();
        List<String> skipped = listener.skippedNodes().stream()
                .sorted()
                .toList();
        Map<String, Object> outputs = listener.nodeOutputs();
        // Statuses come from the result, not from the listener.
        Map<String, NodeStatus> statuses = result.statusMap();

        return new GraphExecutionSnapshot(executed, skipped, outputs, statuses, comparisonMode);
    }

    // ── Getters ─────────────────────────────────────────────────────

    public List<String> executedNodes() {
        return executedNodes;
    }

    public List<String> skippedNodes() {
        return skippedNodes;
    }

    public Map<String, Object> nodeOutputs() {
        return nodeOutputs;
    }

    public Map<String, NodeStatus> statusMap() {
        return statusMap;
    }

    public SnapshotComparisonMode comparisonMode() {
        return comparisonMode;
    }

    // ── JSON serialisation ──────────────────────────────────────────

    public String toJson() {
        // A TreeMap orders the top-level keys alphabetically, and the nested maps below are sorted
        // the same way, so the same snapshot gives the same text.
        Map<String, Object> map = new TreeMap<>();

        map.put("executedNodes", executedNodes);
        map.put("skippedNodes", skippedNodes);

        Map<String, Object> sortedOutputs = new TreeMap<>(nodeOutputs);
        map.put("nodeOutputs", sortedOutputs);

        // Mode and host types are written only for HOST_STRICT; fromJson reads a missing mode as
        // SEMANTIC, so both modes round-trip.
        if (comparisonMode == SnapshotComparisonMode.HOST_STRICT) {
            map.put("comparisonMode", comparisonMode.name());
            map.put("hostTypes", new TreeMap<>(hostTypes));
        }

        Map<String, String> statusStrings = new TreeMap<>();
        // Statuses are stored as enum names, read back with NodeStatus.valueOf.
        statusMap.forEach((k, v) -> statusStrings.put(k, v.name()));
        map.put("statusMap", statusStrings);

        return JsonCodec.DEFAULT.serialize(map);
    }

    @SuppressWarnings("unchecked")
    public static GraphExecutionSnapshot fromJson(String jsonString) {
        Object parsed = JsonCodec.DEFAULT.deserialize(jsonString);

        if (!(parsed instanceof Map<?, ?> raw)) {
            throw new IllegalArgumentException("Snapshot JSON must be a JSON object");
        }

        Map<String, Object> map = (Map<String, Object>) raw;

        List<String> executed = toStringList(map.get("executedNodes"), "executedNodes");
        List<String> skipped = toStringList(map.get("skippedNodes"), "skippedNodes");

        Object rawOutputs = map.get("nodeOutputs");
        Map<String, Object> outputs;
        if (rawOutputs instanceof Map<?, ?> rawOutputMap) {
            outputs = new LinkedHashMap<>();
            // Keys are converted with String.valueOf, so any key type becomes text.
            rawOutputMap.forEach((k, v) -> outputs.put(String.valueOf(k), v));
        } else {
            outputs = Map.of();
        }

        Map<String, NodeStatus> statuses = new LinkedHashMap<>();
        Object rawStatuses = map.get("statusMap");
        if (rawStatuses instanceof Map<?, ?> rawStatusMap) {
            rawStatusMap.forEach((k, v) -> statuses.put(
                    String.valueOf(k), NodeStatus.valueOf(String.valueOf(v))));
        }

        SnapshotComparisonMode comparisonMode = readComparisonMode(map.get("comparisonMode"));
        Map<String, String> hostTypes = readHostTypes(map.get("hostTypes"), comparisonMode);
        return new GraphExecutionSnapshot(
                executed, skipped, outputs, statuses, new SnapshotMetadata(comparisonMode, hostTypes));
    }

    // ── Helpers ─────────────────────────────────────────────────────

    private static List<String> toStringList(Object raw, String fieldName) {
        // Elements are converted with String.valueOf, so a JSON number 1 becomes "1" and a null
        // element becomes "null".
        if (raw == null) return List.of();
        if (raw instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        throw new IllegalArgumentException(
                "Expected JSON array for '%s'".formatted(fieldName));
    }

    // ── Object methods ──────────────────────────────────────────────

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Node lists are compared as sets, so order and duplicates are ignored: [a, b, a] equals
        // [b, a]. Host types matter only through outputsEqual, and only under HOST_STRICT.
        return o instanceof GraphExecutionSnapshot that
                && Set.copyOf(executedNodes).equals(Set.copyOf(that.executedNodes))
                && Set.copyOf(skippedNodes).equals(Set.copyOf(that.skippedNodes))
                && Objects.equals(statusMap, that.statusMap)
                && comparisonMode == that.comparisonMode
                && outputsEqual(that);
    }

    @Override
    public int hashCode() {
        // Hashing the semantic fingerprint rather than the raw outputs keeps hashCode in step with
        // semanticEquals; hostTypes is empty outside HOST_STRICT, so including it does not split
        // SEMANTIC snapshots that are equal.
        return Objects.hash(
                Set.copyOf(executedNodes),
                Set.copyOf(skippedNodes),
                statusMap,
                comparisonMode,
                SnapshotValueSemantics.semanticFingerprint(nodeOutputs),
                hostTypes);
    }

    @Override
    public String toString() {
        return "GraphExecutionSnapshot{executed=%s, skipped=%s, statuses=%s, mode=%s}"
                .formatted(executedNodes, skippedNodes, statusMap, comparisonMode);
    }

    /**
     * Checks only this snapshot's mode, which equals already requires to match the other's.
     */
    boolean outputsEqual(GraphExecutionSnapshot that) {
        return SnapshotValueSemantics.semanticEquals(nodeOutputs, that.nodeOutputs)
                && (comparisonMode != SnapshotComparisonMode.HOST_STRICT || hostTypes.equals(that.hostTypes));
    }

    Map<String, String> hostTypes() {
        return hostTypes;
    }

    private static SnapshotComparisonMode readComparisonMode(Object raw) {
        // A missing mode means SEMANTIC; an unknown name is rethrown with the raw value in the
        // message.
        if (raw == null) return SnapshotComparisonMode.SEMANTIC;
        try {
            return SnapshotComparisonMode.valueOf(String.valueOf(raw));
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Unknown snapshot comparisonMode: " + raw, error);
        }
    }

    private static Map<String, String> readHostTypes(Object raw, SnapshotComparisonMode comparisonMode) {
        // Any hostTypes field is ignored outside HOST_STRICT; under HOST_STRICT it must be an
        // object, and its keys and values are converted to strings.
        if (comparisonMode != SnapshotComparisonMode.HOST_STRICT) return Map.of();
        if (raw instanceof Map<?, ?> map) {
            Map<String, String> result = new LinkedHashMap<>();
            map.forEach((key, value) -> result.put(String.valueOf(key), String.valueOf(value)));
            return Map.copyOf(result);
        }
        throw new IllegalArgumentException("HOST_STRICT snapshot JSON requires a hostTypes object");
    }

    /**
     * Carries the mode to the constructor; a null persistedHostTypes means the host types are
     * collected from the outputs.
     */
    private record SnapshotMetadata(
            SnapshotComparisonMode comparisonMode, Map<String, String> persistedHostTypes) {}
}
