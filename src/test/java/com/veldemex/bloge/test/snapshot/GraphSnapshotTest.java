/*
 * Checks graph execution snapshots end to end. A run is captured through a listener, written as a
 * JSON baseline, read back and compared. Other tests check how SEMANTIC and HOST_STRICT modes
 * treat numbers, how relaxed and strict comparison treat executed-node order, the hint given when
 * a baseline is absent, and that assertSamePath requires the same object instance rather than
 * equal content.
 */
package com.veldemex.bloge.test.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.bloge.core.context.GraphContext;
import com.veldemex.bloge.core.dsl.GraphBuilder;
import com.veldemex.bloge.core.engine.GraphEngine;
import com.veldemex.bloge.core.engine.GraphResult;
import com.veldemex.bloge.core.model.NodeStatus;
import com.veldemex.bloge.test.MockOperator;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphSnapshotTest {

    /**
     * Only the executed order, node a's output and the mode vary. Skipped nodes are always empty,
     * and both a and b are COMPLETED, so any mismatch comes from those three inputs.
     */
    private static GraphExecutionSnapshot snapshot(List<String> executed, Object output, SnapshotComparisonMode mode) {
        return new GraphExecutionSnapshot(executed, List.of(), Map.of("a", output),
                Map.of("a", NodeStatus.COMPLETED, "b", NodeStatus.COMPLETED), mode);
    }

    @Test
    void capturedRunRoundTripsAndMatchesItsBaseline(@TempDir Path directory) throws Exception {
        SnapshotCapturingListener listener = new SnapshotCapturingListener();
        GraphEngine engine = GraphEngine.builder().listeners(List.of(listener)).build();
        // price returns 2.50 and quote depends on it. audit throws, so archive, which depends on
        // audit, is skipped. The asserts below show that the failed audit appears in neither the
        // executed nor the skipped list.
        GraphResult result = engine.execute(new GraphBuilder("pricing")
                .node("price", MockOperator.returning(new BigDecimal("2.50")))
                .node("quote", MockOperator.of(input -> Map.of("items", List.of(1, 2), "input", input)))
                .dependsOn("price")
                .node("audit", MockOperator.throwing(new IllegalStateException("offline")))
                .node("archive", MockOperator.returning(true)).dependsOn("audit")
                .build(), new GraphContext());
        GraphExecutionSnapshot snapshot = GraphExecutionSnapshot.capture(result, listener);
        Path baseline = directory.resolve("baselines/pricing.json");

        GraphSnapshotAssert.updateBaseline(snapshot, baseline);

        assertEquals(List.of("price", "quote"), snapshot.executedNodes());
        assertEquals(List.of("archive"), snapshot.skippedNodes());
        // Parsing the written file must give a snapshot equal to the captured one, so the JSON
        // keeps everything equals compares.
        assertEquals(snapshot, GraphExecutionSnapshot.fromJson(Files.readString(baseline)));
        GraphSnapshotAssert.assertMatchesBaseline(snapshot, "baselines/pricing.json");
        GraphSnapshotAssert.assertMatchesBaselineStrict(snapshot, "baselines/pricing.json");
    }

    @Test
    void semanticModeComparesNumbersByValueAndHostStrictAlsoByType() {
        // Each pair differs only in host type (Integer vs Long) or in BigDecimal scale (1.0 vs
        // 1.00), and SEMANTIC treats both pairs as equal.
        for (Object[] pair : new Object[][] {{1, 1L}, {new BigDecimal("1.0"), new BigDecimal("1.00")}}) {
            GraphSnapshotAssert.assertEquals(snapshot(List.of("a"), pair[0], SnapshotComparisonMode.SEMANTIC),
                    snapshot(List.of("a"), pair[1], SnapshotComparisonMode.SEMANTIC));
        }
        GraphExecutionSnapshot strictInteger = snapshot(List.of("a"), 1, SnapshotComparisonMode.HOST_STRICT);
        // In HOST_STRICT mode the Integer vs Long difference fails, and the message names the Long
        // type.
        AssertionError mismatch = assertThrows(AssertionError.class, () -> GraphSnapshotAssert.assertEquals(
                strictInteger, snapshot(List.of("a"), 1L, SnapshotComparisonMode.HOST_STRICT)));
        assertTrue(mismatch.getMessage().contains("java.lang.Long"), mismatch.getMessage());
        // A HOST_STRICT snapshot still matches after a JSON round trip, so the JSON keeps enough
        // to restore Integer rather than some other number type.
        GraphSnapshotAssert.assertEquals(strictInteger, GraphExecutionSnapshot.fromJson(strictInteger.toJson()));
        // Different values (1 vs 2) fail even in SEMANTIC mode.
        assertThrows(AssertionError.class, () -> GraphSnapshotAssert.assertEquals(
                snapshot(List.of("a"), 1, SnapshotComparisonMode.SEMANTIC), snapshot(List.of("a"), 2, SnapshotComparisonMode.SEMANTIC)));
    }

    @Test
    void strictOrderFailsOnReorderedNodesWhereRelaxedPasses() {
        GraphExecutionSnapshot ab = snapshot(List.of("a", "b"), 1, SnapshotComparisonMode.SEMANTIC);
        GraphExecutionSnapshot ba = snapshot(List.of("b", "a"), 1, SnapshotComparisonMode.SEMANTIC);

        // Relaxed comparison ignores the order of executed nodes; assertEqualsStrict does not.
        GraphSnapshotAssert.assertEquals(ab, ba);
        assertThrows(AssertionError.class, () -> GraphSnapshotAssert.assertEqualsStrict(ab, ba));
    }

    @Test
    void missingBaselineFailsWithTheHint() {
        AssertionError missing = assertThrows(AssertionError.class, () -> GraphSnapshotAssert.assertMatchesBaseline(
                snapshot(List.of("a"), 1, SnapshotComparisonMode.SEMANTIC), "baselines/absent.json"));
        // The failure message names updateBaseline, which shows how to create the missing file.
        assertTrue(missing.getMessage().contains("updateBaseline"));
    }

    @Test
    void samePathNeedsTheSameInstance() {
        // The same mutable list object is put inside both roots.
        List<Object> shared = new ArrayList<>(List.of(1));
        Map<String, Object> root = Map.of("items", List.of(shared));

        // Passes because /items/0 resolves to that same instance in both roots; the extra "other"
        // key in the second root does not matter.
        GraphSnapshotAssert.assertSamePath(root, Map.of("other", 0, "items", List.of(shared)), "/items/0");
        // A copy with equal content fails, so the check is by identity, not equals.
        assertThrows(AssertionError.class, () -> GraphSnapshotAssert.assertSamePath(
                root, Map.of("items", List.of(new ArrayList<>(shared))), "/items/0"));
    }
}
