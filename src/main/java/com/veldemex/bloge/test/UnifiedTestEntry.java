/*
 * The common entry point for graph-contract, visual-simulation and operator-contract tests. Each
 * instance is bound to one entry point, a fixture adapter and an operator registry. A call builds
 * a FixtureTarget, asks the adapter to turn the fixture bundle into a ControlPlan, and runs the
 * graph through its own GraphTestExecutionKernel with an empty operator map. Operator-contract
 * entries wrap one operator in a single-node graph and accept only executeOperator. The other two
 * entries accept only execute.
 */
package com.veldemex.bloge.test;

import com.veldemex.bloge.core.context.GraphContext;
import com.veldemex.bloge.core.dsl.GraphBuilder;
import com.veldemex.bloge.core.model.Graph;
import com.veldemex.bloge.core.operator.Operator;
import com.veldemex.bloge.core.spi.DefaultOperatorRegistry;
import com.veldemex.bloge.core.spi.OperatorRegistry;
import com.veldemex.bloge.execution.control.model.ControlPlan;

import java.util.Map;
import java.util.Objects;

/**
 * Small facade shared by all development-time testing entry points.
 *
 * <p>Entry selection intentionally does not alter semantics: graph contract, visual simulation, and operator contract
 * still converge on the same real {@link ControlPlan}.</p>
 */
public final class UnifiedTestEntry<F> {

    /**
     * Public so that fixture adapters and assertions can refer to the single node of the operator
     * micro-graph.
     */
    public static final String OPERATOR_NODE_ID = "operator-under-test";

    private final TestEntryPoint entryPoint;
    private final FixtureBundleAdapter<F> fixtureAdapter;
    private final OperatorRegistry registry;
    private final GraphTestExecutionKernel kernel;

    private UnifiedTestEntry(TestEntryPoint entryPoint, FixtureBundleAdapter<F> fixtureAdapter, OperatorRegistry registry) {
        this.entryPoint = Objects.requireNonNull(entryPoint, "entryPoint");
        this.fixtureAdapter = Objects.requireNonNull(fixtureAdapter, "fixtureAdapter");
        this.registry = Objects.requireNonNull(registry, "registry");
        // Each entry owns its kernel; it is not shared between instances.
        this.kernel = new GraphTestExecutionKernel();
    }

    public static <F> UnifiedTestEntry<F> graphContract(FixtureBundleAdapter<F> adapter) {
        // The overloads without a registry use a new DefaultOperatorRegistry.
        return graphContract(new DefaultOperatorRegistry(), adapter);
    }

    public static <F> UnifiedTestEntry<F> graphContract(OperatorRegistry registry, FixtureBundleAdapter<F> adapter) {
        return new UnifiedTestEntry<>(TestEntryPoint.GRAPH_CONTRACT, adapter, registry);
    }

    public static <F> UnifiedTestEntry<F> visualSimulation(FixtureBundleAdapter<F> adapter) {
        return visualSimulation(new DefaultOperatorRegistry(), adapter);
    }

    public static <F> UnifiedTestEntry<F> visualSimulation(OperatorRegistry registry, FixtureBundleAdapter<F> adapter) {
        return new UnifiedTestEntry<>(TestEntryPoint.VISUAL_SIMULATION, adapter, registry);
    }

    public static <F> UnifiedTestEntry<F> operatorContract(FixtureBundleAdapter<F> adapter) {
        return operatorContract(new DefaultOperatorRegistry(), adapter);
    }

    public static <F> UnifiedTestEntry<F> operatorContract(OperatorRegistry registry, FixtureBundleAdapter<F> adapter) {
        return new UnifiedTestEntry<>(TestEntryPoint.OPERATOR_CONTRACT, adapter, registry);
    }

    public GraphTestRun execute(Graph graph, GraphContext context, F fixtureBundle) {
        Objects.requireNonNull(graph, "graph");
        if (entryPoint == TestEntryPoint.OPERATOR_CONTRACT) {
            throw new IllegalStateException("Operator contract entry requires executeOperator");
        }
        // Graph-level targets carry no node id or operator reference.
        var target = new FixtureTarget(entryPoint, graph.name(), null, null);
        var controlPlan = requirePlan(fixtureAdapter.toControlPlan(fixtureBundle, target));
        // Context is checked for null only after the adapter has built the plan, so the adapter
        // still runs for a null context.
        return kernel.execute(registry, graph, Objects.requireNonNull(context, "context"), Map.of(), controlPlan);
    }

    public GraphTestRun execute(Graph graph, F fixtureBundle) {
        return execute(graph, new GraphContext(), fixtureBundle);
    }

    public <I, O> GraphTestRun executeOperator(Operator<I, O> operator, I input, F fixtureBundle) {
        if (entryPoint != TestEntryPoint.OPERATOR_CONTRACT) {
            throw new IllegalStateException("Only operator contract entries create micro-graphs");
        }
        var graph = new GraphBuilder("operator-contract")
                .node(OPERATOR_NODE_ID, Objects.requireNonNull(operator, "operator"))
                .input((results, context) -> input)
                .build();
        // The operator reference is read from the built graph so the target matches what the
        // kernel will run.
        var operatorRef = graph.nodes().get(OPERATOR_NODE_ID).operatorRef();
        var target = new FixtureTarget(entryPoint, graph.name(), OPERATOR_NODE_ID, operatorRef);
        var controlPlan = requirePlan(fixtureAdapter.toControlPlan(fixtureBundle, target));
        // Always runs with a fresh empty context.
        return kernel.execute(registry, graph, new GraphContext(), Map.of(), controlPlan);
    }

    public TestEntryPoint entryPoint() {
        return entryPoint;
    }

    private static ControlPlan requirePlan(ControlPlan plan) {
        // A null plan from the adapter fails fast here with a message naming the adapter.
        return Objects.requireNonNull(plan, "fixture adapter returned null ControlPlan");
    }
}
