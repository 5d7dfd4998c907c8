/*
 * Tests UnifiedTestEntry, which asks a FixtureBundleAdapter to turn a fixture into a ControlPlan
 * and then runs under that plan. graphContract and visualSimulation run a whole graph;
 * operatorContract wraps one operator in a one-node graph. The adapter is told a FixtureTarget
 * naming the entry point and what is being run. Also tests GraphTestDualRunner, which compares the
 * evidence of two runs and reports each difference by code.
 */
package com.veldemex.bloge.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.bloge.core.control.InvocationDisposition;
import com.veldemex.bloge.core.control.OperatorBinding;
import com.veldemex.bloge.core.operator.Operator;
import com.veldemex.bloge.execution.control.model.Behavior;
import com.veldemex.bloge.execution.control.model.ControlPlan;
import com.veldemex.bloge.execution.control.model.ControlRule;
import com.veldemex.bloge.execution.control.model.Selector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UnifiedTestEntryTest {

    /** The fixture maps node ids to the outputs their stubs return; every target is recorded. */
    private final List<FixtureTarget> targets = new ArrayList<>();
    /**
     * Each fixture entry becomes one replace rule with the reference "fixture:" plus the node id
     * and no minimum. The target is kept so that tests can check what the entry passed in.
     */
    private final FixtureBundleAdapter<Map<String, Object>> adapter = (fixture, target) -> {
        targets.add(target);
        ControlPlan.Builder plan = ControlPlan.builder();
        fixture.forEach((nodeId, output) -> plan.rule(ControlRule.rule("fixture:" + nodeId, Selector.node(nodeId),
                Behavior.replace(OperatorBinding.normal(MockOperator.returning(output), "fixture"), "fixture")).build()));
        return plan.build();
    };

    @Test
    void graphContractAndVisualSimulationRunTheGraphUnderTheAdaptersPlan() {
        for (UnifiedTestEntry<Map<String, Object>> entry
                : List.of(UnifiedTestEntry.graphContract(adapter), UnifiedTestEntry.visualSimulation(adapter))) {
            // The fixture stubs only b; a and c run their own operators, and c shows the stubbed
            // value.
            GraphTestRun run = entry.execute(GraphTestRunnerTest.chain(), Map.of("b", "from-fixture"));

            assertEquals(Map.of("a", "real-a", "b", "from-fixture", "c", "real-c:{b=from-fixture}"),
                    run.result().results().getResults());
            // For a whole graph the target carries the entry point and the graph name, with no
            // node id and no operator class.
            assertEquals(new FixtureTarget(entry.entryPoint(), "orders", null, null), targets.getLast());
            assertEquals(Map.of("fixture:b", 1L), run.controlReport().counters());
            // Graph entries refuse single-operator runs.
            assertThrows(IllegalStateException.class,
                    () -> entry.executeOperator((input, ctx) -> input, "x", Map.of()));
        }
    }

    @Test
    void operatorContractRunsTheOperatorInAMicroGraph() {
        Operator<Integer, Integer> doubling = (input, ctx) -> input * 2;
        UnifiedTestEntry<Map<String, Object>> entry = UnifiedTestEntry.operatorContract(adapter);

        // An empty fixture produces no rules, so the operator really runs: 21 doubled is 42.
        GraphTestRun real = entry.executeOperator(doubling, 21, Map.of());
        // A fixture keyed by the micro-graph's node id replaces the operator, so the output is 0
        // instead of 42.
        GraphTestRun stubbed = entry.executeOperator(doubling, 21, Map.of(UnifiedTestEntry.OPERATOR_NODE_ID, 0));

        assertEquals(42, real.result().results().getResults().get(UnifiedTestEntry.OPERATOR_NODE_ID));
        // The operator run's target names a graph called "operator-contract", the node id and the
        // operator's class name.
        assertEquals(new FixtureTarget(TestEntryPoint.OPERATOR_CONTRACT, "operator-contract",
                UnifiedTestEntry.OPERATOR_NODE_ID, doubling.getClass().getName()), targets.getFirst());
        assertEquals(InvocationDisposition.REAL, real.invocations().getFirst().disposition());
        assertEquals(0, stubbed.result().results().getResults().get(UnifiedTestEntry.OPERATOR_NODE_ID));
        assertEquals(InvocationDisposition.REPLACED, stubbed.invocations().getFirst().disposition());
        assertThrows(IllegalStateException.class, () -> entry.execute(GraphTestRunnerTest.chain(), Map.of()));
        // An adapter that returns no plan makes executeOperator fail with NullPointerException.
        assertThrows(NullPointerException.class,
                () -> UnifiedTestEntry.<String>operatorContract((fixture, target) -> null)
                        .executeOperator(doubling, 1, "fixture"));
    }

    @Test
    void dualRunnerFindsEqualRunsEquivalentAndNamesADifferingOutput() {
        // The two runners differ only in a's mocked output, 1 against 2.
        GraphTestRunner baseline = new GraphTestRunner(Map.of("a", MockOperator.returning(1)));
        GraphTestRunner candidate = new GraphTestRunner(Map.of("a", MockOperator.returning(2)));

        // run takes suppliers and executes both sides itself, while compare takes two finished
        // runs.
        DualRunReport same = GraphTestDualRunner.run(
                () -> baseline.executeRun(GraphTestRunnerTest.chain()),
                () -> baseline.executeRun(GraphTestRunnerTest.chain()));
        DualRunReport different = GraphTestDualRunner.compare(
                baseline.executeRun(GraphTestRunnerTest.chain()), candidate.executeRun(GraphTestRunnerTest.chain()));

        assertTrue(same.equivalent());
        same.requireEquivalent();
        assertTrue(same.baseline().complete());
        assertEquals(1, same.baseline().identity().artifactFingerprints().size());
        assertFalse(different.equivalent());
        // A different output for a changes both the invocation digest and the output digest,
        // reported in this order.
        assertEquals(List.of("INVOCATION_DIGEST", "OUTPUT_DIGEST"),
                different.differences().stream().map(DualRunReport.Difference::code).toList());
        assertThrows(AssertionError.class, different::requireEquivalent);
        GraphTestEvidence real = same.baseline();
        // Rebuilds the evidence with each invocation's resolution fact replaced by one made of
        // fixed values and nulls; everything else is kept.
        GraphTestEvidence unresolved = new GraphTestEvidence(real.identity(), real.result(),
                real.invocations().stream().map(fact -> new GraphTestEvidence.InvocationFact(fact.identity(),
                        new GraphTestEvidence.InvocationResolutionFact(1, 1L, null, null, null),
                        fact.terminal(), fact.digests())).toList(),
                real.control(), real.completeness());
        // Identical evidence is equivalent even when its resolution facts are mostly null.
        assertTrue(GraphTestDualRunner.compareEvidence(unresolved, unresolved).equivalent());
        // Against the original run, only the invocation disposition differs.
        assertEquals(List.of("INVOCATION_DISPOSITION"), GraphTestDualRunner.compareEvidence(real, unresolved)
                .differences().stream().map(DualRunReport.Difference::code).toList());
        String digest = baseline.lastRun().consumeEvidence(evidence -> evidence.result().outputs().digests().get("a"));
        // Output digests are "sha256:" followed by 64 lowercase hex digits.
        assertTrue(digest.matches("sha256:[0-9a-f]{64}"));
    }
}
