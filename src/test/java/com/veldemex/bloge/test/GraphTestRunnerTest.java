/*
 * Tests GraphTestRunner, which runs a graph with some operators swapped out and then asserts over
 * the last run. Swaps come either from a map of node id to MockOperator, which becomes rules named
 * "legacy:" plus the node id, or from an explicit ControlPlan of rules. Each invocation is
 * recorded with its disposition (REAL or REPLACED) and the rules it used. A control report counts
 * how often each rule was consumed and flags rules consumed fewer times than their minimum.
 * Further tests cover skipping after a failure, ambiguous rules, permit checks in GraphEngine
 * itself, and a suspended run whose report stays pending.
 */
package com.veldemex.bloge.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.bloge.core.context.GraphContext;
import com.veldemex.bloge.core.control.ControlDiagnostic;
import com.veldemex.bloge.core.control.ExecutionControlAuthority;
import com.veldemex.bloge.core.control.ExecutionControlAuthorizationException;
import com.veldemex.bloge.core.control.ExecutionControlPermit;
import com.veldemex.bloge.core.control.ExecutionOptions;
import com.veldemex.bloge.core.control.InvocationDisposition;
import com.veldemex.bloge.core.control.OperatorBinding;
import com.veldemex.bloge.core.dsl.GraphBuilder;
import com.veldemex.bloge.core.engine.GraphEngine;
import com.veldemex.bloge.core.engine.GraphResult;
import com.veldemex.bloge.core.model.Graph;
import com.veldemex.bloge.core.model.NodeStatus;
import com.veldemex.bloge.core.operator.SuspendException;
import com.veldemex.bloge.core.operator.SuspendableOperator;
import com.veldemex.bloge.execution.control.model.Behavior;
import com.veldemex.bloge.execution.control.model.Consumption;
import com.veldemex.bloge.execution.control.model.ControlPlan;
import com.veldemex.bloge.execution.control.model.ControlRule;
import com.veldemex.bloge.execution.control.model.Selector;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class GraphTestRunnerTest {

    /** a -> b -> c; every node's own operator says "real". */
    static Graph chain() {
        // c appends its input map to its output, so its result shows what b produced, for example
        // "real-c:{b=20}".
        return new GraphBuilder("orders")
                .node("a", (input, ctx) -> "real-a")
                .node("b", (input, ctx) -> "real-b").dependsOn("a")
                .node("c", (input, ctx) -> "real-c:" + input).dependsOn("b")
                .build();
    }

    /**
     * Builds a rule that swaps the selected node's operator for a mock returning output. The rule
     * counts as satisfied only after being consumed at least atLeast times; 0 makes it optional.
     */
    static ControlRule replace(String reference, String nodeId, Object output, long atLeast) {
        OperatorBinding binding = OperatorBinding.normal(MockOperator.returning(output), "mock:" + reference);
        return ControlRule.rule(reference, Selector.node(nodeId), Behavior.replace(binding, "mock:" + reference))
                .consumption(Consumption.atLeast(atLeast))
                .build();
    }

    @Test
    void legacyBindingsReplaceBoundNodesAndAssertionsReadTheLastRun() {
        // b gets a's mocked 2 and returns 20; c still runs its own operator.
        MockOperator<Map<String, Object>, Object> b = MockOperator.of(in -> (Integer) in.get("a") * 10);
        GraphTestRunner runner = new GraphTestRunner(Map.of("a", MockOperator.returning(2), "b", b));

        GraphResult result = runner.execute(chain());

        assertTrue(result.isSuccess());
        assertEquals(Map.of("a", 2, "b", 20, "c", "real-c:{b=20}"), result.results().getResults());
        // b sees only its direct upstream output, a mapped to 2.
        assertEquals(Map.of("a", 2), b.lastInput());
        runner.assertNodeExecuted("c");
        // The order assertion accepts a subsequence: a before c passes without naming b.
        runner.assertExecutionOrder("a", "c");
        runner.assertInvocation("a", 1, InvocationDisposition.REPLACED);
        runner.assertInvocation("c", 1, InvocationDisposition.REAL);
        runner.assertRuleConsumed("legacy:b");
        runner.assertControlSatisfied();
        // This assertion holds even though c ran its real operator.
        runner.assertNoRealEffects();
        assertEquals(3, runner.invocations().size());
        // Only the two bound nodes have rules, each consumed once; c has no counter.
        assertEquals(Map.of("legacy:a", 1L, "legacy:b", 1L), runner.lastControlReport().counters());
        assertSame(result, runner.lastResult());

        assertThrows(AssertionError.class, () -> runner.assertExecutionOrder("c", "a"));
        assertThrows(AssertionError.class, () -> runner.assertNodeSkipped("c"));
        assertThrows(AssertionError.class, () -> runner.assertNodeFailed("a"));
        assertThrows(AssertionError.class, () -> runner.assertInvocation("c", 1, InvocationDisposition.REPLACED));
        assertThrows(AssertionError.class, () -> runner.assertRuleConsumed("legacy:c"));

        // executeRun returns the richer GraphTestRun and also becomes lastRun.
        GraphTestRun run = runner.executeRun(chain());
        assertSame(run, runner.lastRun());
        // The log holds one START and one COMPLETE per node, in execution order.
        assertEquals(List.of("START:a", "COMPLETE:a", "START:b", "COMPLETE:b", "START:c", "COMPLETE:c"),
                runner.executionLog());
    }

    @Test
    void explicitPlanReplacesMatchedNodesOnly() {
        GraphTestRunner runner = new GraphTestRunner(
                ControlPlan.builder().rule(replace("stub-b", "b", "stubbed", 1)).build());

        GraphResult result = runner.execute(chain());

        assertEquals(Map.of("a", "real-a", "b", "stubbed", "c", "real-c:{b=stubbed}"), result.results().getResults());
        runner.assertRuleConsumed("stub-b");
        runner.assertControlSatisfied();
        runner.assertInvocation("b", 1, InvocationDisposition.REPLACED);
        runner.assertInvocation("a", 1, InvocationDisposition.REAL);
        // Invocations are listed in run order, so index 1 is b, and it names the rule that
        // replaced it.
        assertEquals(List.of("stub-b"), runner.invocations().get(1).ruleReferences());
    }

    @Test
    void nodeWhoseDependencyFailedIsSkipped() {
        GraphTestRunner runner = new GraphTestRunner(
                Map.of("b", MockOperator.throwing(new IllegalStateException("boom"))));

        GraphResult result = runner.execute(chain());

        assertFalse(result.isSuccess());
        runner.assertNodeFailed("b");
        runner.assertNodeSkipped("c");
        assertThrows(AssertionError.class, () -> runner.assertNodeExecuted("b"));
        assertThrows(AssertionError.class, () -> runner.assertExecutionOrder("a", "b"));
        // c is logged as SKIPPED without a START, because its dependency b failed.
        assertEquals(List.of("START:a", "COMPLETE:a", "START:b", "FAILED:b", "SKIPPED:c"), runner.executionLog());
    }

    @Test
    void ruleBelowItsMinimumFailsTheControlReport() {
        // The rule selects a node the graph lacks, so it is consumed 0 times against a minimum of
        // 1.
        GraphTestRunner runner = new GraphTestRunner(
                ControlPlan.builder().rule(replace("never", "missing", "x", 1)).build());

        runner.execute(chain());

        ControlDiagnostic diagnostic = runner.lastControlReport().diagnostics().getFirst();
        assertEquals(List.of("CONTROL_CONSUMPTION_UNSATISFIED", "never"),
                List.of(diagnostic.code(), diagnostic.ruleReference()));
        assertEquals(Map.of("never", 0L), runner.lastControlReport().counters());
        assertThrows(AssertionError.class, runner::assertControlSatisfied);
        assertThrows(AssertionError.class, () -> runner.assertRuleConsumed("never"));
        // A runner that has not run anything yet has no report, so asking about control is an
        // IllegalStateException rather than an assertion failure.
        assertThrows(IllegalStateException.class, new GraphTestRunner()::assertControlSatisfied);
    }

    @Test
    void twoRulesMatchingOneCallSiteFailThatNode() {
        // Both rules select b with minimum 0, so neither is unmet; the conflict alone makes b
        // fail, and c is skipped.
        GraphTestRunner runner = new GraphTestRunner(ControlPlan.builder()
                .rule(replace("first", "b", 1, 0))
                .rule(replace("second", "b", 2, 0))
                .build());

        GraphTestRun run = runner.executeRun(chain());

        runner.assertNodeFailed("b");
        runner.assertNodeSkipped("c");
        assertEquals("CONTROL_RULE_AMBIGUOUS",
                run.consumeEvidence(evidence -> evidence.result().terminal().errors().getFirst().errorCode()));
        // Rule references must be unique within a plan, even when the rules select different
        // nodes; build rejects the duplicate.
        assertThrows(IllegalArgumentException.class, () -> ControlPlan.builder()
                .rule(replace("same", "a", 1, 0)).rule(replace("same", "b", 1, 0)).build());
    }

    @Test
    void missingForeignOrExpiredPermitIsRefusedBeforeAnyNodeRuns() {
        MockOperator<Object, Object> operator = MockOperator.returning("ran");
        Graph graph = new GraphBuilder("guarded").node("a", operator).build();
        ControlPlan plan = ControlPlan.builder().build();
        ManualTimeSource clock = new ManualTimeSource();
        ExecutionControlAuthority authority = ExecutionControlAuthority.create();
        ExecutionControlAuthority foreign = ExecutionControlAuthority.create();
        // The engine is bound to one authority and to the manual clock, so the permit's expiry
        // follows clock.advance.
        GraphEngine engine = GraphEngine.builder().timeSource(clock).executionControlAuthority(authority).build();
        ExecutionControlPermit foreignPermit = GraphEngine.builder().executionControlAuthority(foreign).build()
                .issueExecutionControlPermit(foreign, Duration.ofMinutes(5));
        ExecutionControlPermit permit = engine.issueExecutionControlPermit(authority, Duration.ofMinutes(1));
        Function<ExecutionControlPermit, ExecutionOptions> options = granted -> ExecutionOptions.builder()
                .control(plan.newExecutionControl()).permit(granted).build();

        // An engine refuses to issue a permit for an authority other than its own.
        assertThrows(ExecutionControlAuthorizationException.class,
                () -> engine.issueExecutionControlPermit(foreign, Duration.ofMinutes(1)));
        // Both a missing permit and one issued by another authority are refused.
        for (ExecutionControlPermit refused : new ExecutionControlPermit[] {null, foreignPermit}) {
            assertThrows(ExecutionControlAuthorizationException.class,
                    () -> engine.execute(graph, new GraphContext(), options.apply(refused)));
        }
        assertTrue(engine.execute(graph, new GraphContext(), options.apply(permit)).isSuccess());
        // Advancing exactly the permit's one-minute lifetime is enough for the permit to count as
        // expired.
        clock.advance(Duration.ofMinutes(1));
        ExecutionControlAuthorizationException expired = assertThrows(ExecutionControlAuthorizationException.class,
                () -> engine.execute(graph, new GraphContext(), options.apply(permit)));
        assertEquals("EXECUTION_CONTROL_PERMIT_EXPIRED", expired.code());
        // The operator ran only for the one accepted run, so each refusal happened before any node
        // ran.
        assertEquals(1, operator.callCount());
    }

    @Test
    void suspendedRunHasAPendingControlReport() {
        SuspendableOperator<Object, Object> waiting = (input, ctx) -> {
            throw new SuspendException("waiting for approval");
        };
        Graph graph = new GraphBuilder("approval")
                .node("approve", waiting)
                .node("ship", (input, ctx) -> "shipped").dependsOn("approve")
                .build();
        GraphTestRunner runner = new GraphTestRunner();

        GraphTestRun run = runner.executeRun(graph);

        assertTrue(run.result().isSuspended());
        assertFalse(run.result().isSuccess());
        assertEquals(NodeStatus.SUSPENDED, run.result().statusMap().get("approve"));
        runner.assertNodeSkipped("ship");
        // A suspended run has not finished, so the control report is pending rather than
        // satisfied, and the evidence lists the same code as a gap.
        assertEquals("CONTROL_REPORT_PENDING", runner.lastControlReport().diagnostics().getFirst().code());
        assertEquals(List.of("CONTROL_REPORT_PENDING"), run.evidence().completeness().gaps());
        assertThrows(AssertionError.class, runner::assertControlSatisfied);
    }
}
