/*
 * Compares two graph execution snapshots in tests and throws one AssertionError that lists every
 * difference it finds. The baseline methods load the expected snapshot from a classpath resource
 * through loadBaseline. The direct methods take it as an argument. Both paths end in
 * compareSnapshots, which collects diffs for executed nodes, skipped nodes, the status map and,
 * when the comparison modes agree, node outputs, and throws only after every section is checked.
 * updateBaseline writes JSON to a filesystem path, and loadBaseline reads it back only once that
 * file is on the classpath. assertSamePath is separate: it resolves one JSON Pointer in two object
 * trees and checks reference identity.
 */
package com.veldemex.bloge.test.snapshot;

import com.veldemex.bloge.core.model.NodeStatus;
import com.veldemex.bloge.core.spi.JsonCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Utility for comparing graph execution snapshots with optional baseline file support.
 *
 * <p>Supports two modes:
 * <ul>
 *   <li>Direct comparison: {@link #assertEquals(GraphExecutionSnapshot, GraphExecutionSnapshot)}</li>
 *   <li>Baseline comparison: {@link #assertMatchesBaseline(GraphExecutionSnapshot, String)}</li>
 * </ul>
 *
 * <p>Save a baseline JSON file, then compare future runs against it:
 *
 * <pre>{@code
 * // Generate baseline (run once)
 * GraphSnapshotAssert.updateBaseline(snapshot, Path.of("src/test/resources/baselines/hotfix.json"));
 *
 * // Compare in tests
 * GraphSnapshotAssert.assertMatchesBaseline(snapshot, "baselines/hotfix.json");
 * }</pre>
 *
 * <p>When comparing execution order, use relaxed mode for parallel paths
 * (order may vary between runs).
 */
public final class GraphSnapshotAssert {

    /**
     * Only static methods are offered, so no instances are created.
     */
    private GraphSnapshotAssert() {
    }

    /**
     * Asserts that the actual snapshot matches the baseline from a classpath resource.
     * Uses relaxed execution order comparison (sets, not lists).
     *
     * @param actual the current execution snapshot
     * @param baselineResource classpath path to baseline JSON (e.g. "baselines/hotfix.json")
     */
    public static void assertMatchesBaseline(GraphExecutionSnapshot actual, String baselineResource) {
        // A missing resource fails here with an AssertionError that points to updateBaseline,
        // before any comparison runs.
        var expected = loadBaseline(baselineResource);
        compareSnapshots(actual, expected, false);
    }

    /**
     * Asserts that the actual snapshot matches the baseline including execution order.
     * Use only for deterministic sequential paths.
     */
    public static void assertMatchesBaselineStrict(GraphExecutionSnapshot actual, String baselineResource) {
        var expected = loadBaseline(baselineResource);
        compareSnapshots(actual, expected, true);
    }

    /**
     * Asserts two snapshots have identical outputs, status maps, and skipped sets.
     * Execution order is compared as a set (relaxed). Use
     * {@link #assertEqualsStrict} when relative order matters.
     */
    public static void assertEquals(GraphExecutionSnapshot actual, GraphExecutionSnapshot expected) {
        compareSnapshots(actual, expected, false);
    }

    /** Strict comparator: execution order included in diff. */
    public static void assertEqualsStrict(GraphExecutionSnapshot actual, GraphExecutionSnapshot expected) {
        compareSnapshots(actual, expected, true);
    }

    /**
     * Asserts that the values selected by the same RFC 6901 JSON Pointer are the
     * same object instance.
     */
    public static void assertSamePath(Object expectedRoot, Object actualRoot, String jsonPointer) {
        // Both sides are resolved before anything is compared, so a bad path on either side fails
        // with a message naming that side.
        var expected = resolvePointer(expectedRoot, jsonPointer, "expected");
        var actual = resolvePointer(actualRoot, jsonPointer, "actual");
        // This compares references, not equals: two separately built lists with the same contents
        // fail.
        if (expected != actual) {
            throw new AssertionError("Expected reference identity at '%s' but values were different objects:%n"
                    .formatted(jsonPointer) + "  expected: " + describeIdentity(expected) + "\n    actual: "
                    + describeIdentity(actual));
        }
    }

    /**
     * Saves the current snapshot as a baseline file.
     * Call this once to generate the baseline.
     */
    public static void updateBaseline(GraphExecutionSnapshot snapshot, Path baselinePath) {
        try {
            var parent = baselinePath.getParent();
            // A bare file name has no parent, so it is written relative to the working directory
            // without creating any directories.
            if (parent != null) Files.createDirectories(parent);
            // Files.writeString truncates an existing file by default, so an existing baseline is
            // replaced, not appended to.
            Files.writeString(baselinePath, snapshot.toJson(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write baseline to " + baselinePath, e);
        }
    }

    private static void compareSnapshots(GraphExecutionSnapshot actual, GraphExecutionSnapshot expected,
                                         boolean strictOrder) {
        // Diffs are collected instead of thrown at once, so a single failure reports every
        // mismatching section.
        var diffs = new ArrayList<String>();

        if (strictOrder) {
            // List equality needs the same nodes in the same order with the same repeat counts.
            if (!actual.executedNodes().equals(expected.executedNodes())) {
                diffs.add("executedNodes (strict order):\n  expected: %s\n    actual: %s"
                        .formatted(expected.executedNodes(), actual.executedNodes()));
            }
        } else {
            // Sorted sets drop duplicates and order. A node run twice on one side and once on the
            // other passes. Example: expected [a, b, c] and actual [c, a, d] give missing [b] and
            // unexpected [d].
            var actualSet = new TreeSet<>(actual.executedNodes());
            var expectedSet = new TreeSet<>(expected.executedNodes());
            if (!actualSet.equals(expectedSet)) {
                var missing = new TreeSet<>(expectedSet);
                missing.removeAll(actualSet);
                var extra = new TreeSet<>(actualSet);
                extra.removeAll(expectedSet);
                diffs.add("executedNodes (set):\n  missing: %s\n  unexpected: %s"
                        .formatted(missing, extra));
            }
        }

        // Skipped nodes are compared as sets even in strict mode, so their order and repeats never
        // matter.
        var actualSkipped = new TreeSet<>(actual.skippedNodes());
        var expectedSkipped = new TreeSet<>(expected.skippedNodes());
        if (!actualSkipped.equals(expectedSkipped)) {
            var missing = new TreeSet<>(expectedSkipped);
            missing.removeAll(actualSkipped);
            var extra = new TreeSet<>(actualSkipped);
            extra.removeAll(expectedSkipped);
            diffs.add("skippedNodes:\n  missing: %s\n  unexpected: %s"
                    .formatted(missing, extra));
        }

        compareStatusMaps(actual.statusMap(), expected.statusMap(), diffs);

        // Outputs are compared only when the modes agree, because the host-type check in
        // compareNodeOutputs reads the mode from the actual snapshot alone.
        if (actual.comparisonMode() != expected.comparisonMode()) {
            diffs.add("comparisonMode:\n  expected: %s\n    actual: %s"
                    .formatted(expected.comparisonMode(), actual.comparisonMode()));
        } else {
            compareNodeOutputs(actual, expected, diffs);
        }

        if (!diffs.isEmpty()) {
            // Sections appear in a fixed order: executed nodes, skipped nodes, status map, then
            // mode or outputs.
            throw new AssertionError("Snapshot mismatch:\n" + String.join("\n", diffs));
        }
    }

    /**
     * Walks the sorted union of both key sets so every differing node is reported once, in name
     * order.
     */
    private static void compareStatusMaps(Map<String, NodeStatus> actual, Map<String, NodeStatus> expected,
                                          List<String> diffs) {
        var allKeys = new TreeSet<String>();
        allKeys.addAll(actual.keySet());
        allKeys.addAll(expected.keySet());

        var statusDiffs = new ArrayList<String>();
        for (var key : allKeys) {
            var a = actual.get(key);
            var e = expected.get(key);
            // A key mapped to null is treated as absent here. An entry with a null value in actual
            // is reported as missing.
            if (a == null) {
                statusDiffs.add("  '%s': missing (expected %s)".formatted(key, e));
            } else if (e == null) {
                statusDiffs.add("  '%s': unexpected %s".formatted(key, a));
            } else if (a != e) {
                statusDiffs.add("  '%s': expected %s but was %s".formatted(key, e, a));
            }
        }

        if (!statusDiffs.isEmpty()) {
            diffs.add("statusMap:\n" + String.join("\n", statusDiffs));
        }
    }

    private static void compareNodeOutputs(GraphExecutionSnapshot actualSnapshot,
                                           GraphExecutionSnapshot expectedSnapshot, List<String> diffs) {
        JsonCodec json = JsonCodec.DEFAULT;
        var actual = actualSnapshot.nodeOutputs();
        var expected = expectedSnapshot.nodeOutputs();
        var allKeys = new TreeSet<String>();
        allKeys.addAll(actual.keySet());
        allKeys.addAll(expected.keySet());

        var outputDiffs = new ArrayList<String>();
        for (var key : allKeys) {
            var a = actual.get(key);
            var e = expected.get(key);
            // Unlike the status maps, containsKey separates a stored null output from an absent
            // one. Example: actual {x=null} against an expected map without x reports "unexpected
            // output = null". A null on both sides passes through semanticEquals.
            if (a == null && !actual.containsKey(key)) {
                outputDiffs.add("  '%s': missing output".formatted(key));
            } else if (e == null && !expected.containsKey(key)) {
                outputDiffs.add("  '%s': unexpected output = %s"
                        .formatted(key, serializeSafe(json, a)));
            } else {
                boolean semanticallyEqual = SnapshotValueSemantics.semanticEquals(a, e);
                // Host types are gathered for both sides on every key, but they only decide the
                // result in HOST_STRICT mode.
                var actualTypes = hostTypesForNode(actualSnapshot, key);
                var expectedTypes = hostTypesForNode(expectedSnapshot, key);
                // In SEMANTIC mode this is always true, so only value equality counts.
                boolean hostTypesEqual = actualSnapshot.comparisonMode() != SnapshotComparisonMode.HOST_STRICT
                        || actualTypes.equals(expectedTypes);
                if (!semanticallyEqual || !hostTypesEqual) {
                    // Values are printed through serializeSafe so a value that fails to serialize
                    // cannot stop the diff report.
                    var diff = "  '%s':\n    expected: %s\n      actual: %s"
                            .formatted(key, serializeSafe(json, e), serializeSafe(json, a));
                    if (!hostTypesEqual) {
                        diff += "\n    expected host types: " + expectedTypes
                                + "\n      actual host types: " + actualTypes;
                    }
                    outputDiffs.add(diff);
                }
            }
        }

        if (!outputDiffs.isEmpty()) {
            diffs.add("nodeOutputs:\n" + String.join("\n", outputDiffs));
        }
    }

    /**
     * Turns any serialization exception into placeholder text, so building the diff message never
     * throws.
     */
    private static String serializeSafe(JsonCodec json, Object value) {
        try { return json.serialize(value); }
        catch (Exception e) { return "<unserializable: " + e.getMessage() + ">"; }
    }

    private static GraphExecutionSnapshot loadBaseline(String resource) {
        // The context class loader is used, and try-with-resources skips close when the stream is
        // null.
        try (var in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                // This AssertionError is not an IOException, so it passes the catch below
                // unchanged.
                throw new AssertionError("Baseline resource not found: '%s'. Use GraphSnapshotAssert.updateBaseline() to generate it.".formatted(resource));
            }
            var json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only IOException is wrapped. Any other exception from parsing propagates as thrown.
            return GraphExecutionSnapshot.fromJson(json);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read baseline resource: " + resource, e);
        }
    }

    /**
     * Host-type keys are a prefix, a colon, then a pointer. Everything up to the first colon is
     * dropped and the pointer is matched against the node's root. Example: node id "a/b" gives
     * root "/a~1b". "value:/a~1b/0" is kept, while "value:/a~1bc" is rejected by the
     * trailing-slash check.
     */
    private static Map<String, String> hostTypesForNode(GraphExecutionSnapshot snapshot, String nodeId) {
        var root = SnapshotValueSemantics.pointer("", nodeId);
        var result = new TreeMap<String, String>();
        snapshot.hostTypes().forEach((path, type) -> {
            int separator = path.indexOf(':');
            var valuePath = separator >= 0 ? path.substring(separator + 1) : path;
            if (valuePath.equals(root) || valuePath.startsWith(root + "/")) {
                result.put(path, type);
            }
        });
        return result;
    }

    /**
     * The side argument ("expected" or "actual") appears only in error messages.
     */
    private static Object resolvePointer(Object root, String pointer, String side) {
        Objects.requireNonNull(pointer, "jsonPointer");
        // An empty pointer addresses the whole root.
        if (pointer.isEmpty()) return root;
        if (!pointer.startsWith("/")) {
            throw new AssertionError("JSON Pointer must be empty or start with '/': " + pointer);
        }
        var current = root;
        // A split limit of -1 keeps trailing empty tokens, so "/a/" addresses the key "" under a.
        for (var encoded : pointer.substring(1).split("/", -1)) {
            var token = decodePointerToken(encoded, pointer);
            current = switch (current) {
                case Map<?, ?> map -> {
                    // containsKey is checked first so a key mapped to null resolves to null
                    // instead of failing. Lookup uses the decoded String token, so maps with
                    // non-String keys never match.
                    if (!map.containsKey(token)) {
                        throw unresolved(side, pointer, token, current);
                    }
                    yield map.get(token);
                }
                // The token must parse as an int from 0 to size-1. Anything else fails in
                // readIndex.
                case List<?> list -> list.get(readIndex(token, list.size(), side, pointer));
                case null -> throw unresolved(side, pointer, token, current);
                default -> {
                    // Arrays, including primitive ones, are read reflectively, and Array.get boxes
                    // primitive elements. Any other object type cannot be descended into.
                    if (!current.getClass().isArray()) {
                        throw unresolved(side, pointer, token, current);
                    }
                    int index = readIndex(token, Array.getLength(current), side, pointer);
                    yield Array.get(current, index);
                }
            };
        }
        return current;
    }

    /**
     * Decodes in one left-to-right pass, so "~01" becomes "~1" rather than "/". A trailing "~" or
     * any "~" followed by a character other than 0 or 1 fails.
     */
    private static String decodePointerToken(String token, String pointer) {
        var decoded = new StringBuilder(token.length());
        for (int index = 0; index < token.length(); index++) {
            char current = token.charAt(index);
            if (current != '~') {
                decoded.append(current);
                continue;
            }
            if (index + 1 >= token.length()) {
                throw new AssertionError("Invalid JSON Pointer escape in: " + pointer);
            }
            char escaped = token.charAt(++index);
            if (escaped == '0') {
                decoded.append('~');
            } else if (escaped == '1') {
                decoded.append('/');
            } else {
                throw new AssertionError("Invalid JSON Pointer escape in: " + pointer);
            }
        }
        return decoded.toString();
    }

    private static int readIndex(String token, int size, String side, String pointer) {
        try {
            int index = Integer.parseInt(token);
            // Out-of-range values are rethrown as NumberFormatException so a single catch builds
            // the message for both bad syntax and bad range.
            if (index < 0 || index >= size) throw new NumberFormatException("outside container");
            return index;
        } catch (NumberFormatException error) {
            throw new AssertionError("Cannot resolve " + side + " path '" + pointer
                    + "': invalid index '" + token + "' for size " + size, error);
        }
    }

    /**
     * Returns the error instead of throwing it, so callers inside the switch expression can write
     * throw unresolved(...).
     */
    private static AssertionError unresolved(String side, String pointer, String token, Object current) {
        return new AssertionError("Cannot resolve " + side + " path '" + pointer
                + "' at token '" + token + "' from " + (current == null ? "null" : current.getClass().getName()));
    }

    /**
     * The identity hash code tells apart instances whose toString output is the same.
     */
    private static String describeIdentity(Object value) {
        return value == null ? "null"
                : value.getClass().getName() + "@"
                + Integer.toHexString(System.identityHashCode(value)) + " value=" + value;
    }
}
