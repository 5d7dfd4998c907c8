/*
 * Test facade that runs graphs through GraphTestExecutionKernel and offers assertions over the
 * most recent run. Runs use either a caller-supplied ControlPlan or, when none was given, a legacy
 * plan rebuilt from the operator map for each graph. In that plan every map entry whose key is a
 * node of the graph becomes a replace rule with a typed binding. Each run overwrites lastRun,
 * which every accessor and assertion reads. Before any run the status and control assertions throw
 * IllegalStateException, while the accessors return empty lists or null.
 */
package com.veldemex.bloge.test;

import com.veldemex.bloge.core.context.GraphContext;
import com.veldemex.bloge.core.control.ControlReport;
import com.veldemex.bloge.core.control.InvocationDisposition;
import com.veldemex.bloge.core.control.InvocationKind;
import com.veldemex.bloge.core.control.InvocationProvenance;
import com.veldemex.bloge.core.control.OperatorBinding;
import com.veldemex.bloge.core.engine.GraphResult;
import com.veldemex.bloge.core.model.Graph;
import com.veldemex.bloge.core.model.NodeStatus;
import com.veldemex.bloge.core.operator.Operator;
import com.veldemex.bloge.core.operator.StreamingOperator;
import com.veldemex.bloge.core.operator.SuspendableOperator;
import com.veldemex.bloge.core.spi.DefaultOperatorRegistry;
import com.veldemex.bloge.core.spi.OperatorRegistry;
import com.veldemex.bloge.execution.control.model.Behavior;
import com.veldemex.bloge.execution.control.model.Consumption;
import com.veldemex.bloge.execution.control.model.ControlPlan;
import com.veldemex.bloge.execution.control.model.ControlRule;
import com.veldemex.bloge.execution.control.model.Selector;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 统一执行内核的轻量测试门面。
 *
 * <p>字符串绑定只保留给旧形态快速测试，但会被分类为
 * {@code NORMAL/SUSPENDABLE/STREAMING} 并转换为替换型 {@link ControlPlan}。
 * 默认只记录 invocation 与 terminal envelope；input/output 不以明文进入
 * {@link GraphTestEvidence}。
 */
public class GraphTestRunner {
    private final OperatorRegistry registry;
    /**
     * Copy of the constructor map in insertion order. It feeds the legacy plan and is also passed
     * to the kernel as operator bindings.
     */
    private final Map<String, Object> operators;
    /**
     * Null means a legacy plan is built on each run.
     */
    private final ControlPlan controlPlan;
    private final GraphTestExecutionKernel kernel = new GraphTestExecutionKernel();

    /**
     * Replaced by every executeRun call; earlier runs are not kept here.
     */
    private GraphTestRun lastRun;

    public GraphTestRunner() {
        // Null plan: runs fall back to the legacy plan, which is empty with no operators.
        this(new DefaultOperatorRegistry(), Map.of(), null);
    }

    public GraphTestRunner(Map<String, ?> operators) {
        this(new DefaultOperatorRegistry(), operators, null);
    }

    public GraphTestRunner(OperatorRegistry registry, Map<String, ?> operators) {
        this(registry, operators, null);
    }

    /**
     * Explicit plans are checked for null here, so a null plan reaches the private constructor
     * only from the operator-map constructors.
     */
    public GraphTestRunner(ControlPlan controlPlan) {
        this(new DefaultOperatorRegistry(), Map.of(), Objects.requireNonNull(controlPlan, "controlPlan"));
    }

    public GraphTestRunner(OperatorRegistry registry, ControlPlan controlPlan) {
        this(registry, Map.of(), Objects.requireNonNull(controlPlan, "controlPlan"));
    }

    private GraphTestRunner(
            OperatorRegistry registry, Map<String, ?> operators, ControlPlan controlPlan) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.operators = new LinkedHashMap<>();
        // Copies the entries, so later changes to the caller's map do not affect this runner; a
        // null map fails here.
        Objects.requireNonNull(operators, "operators").forEach(this.operators::put);
        this.controlPlan = controlPlan;
    }

    public GraphResult execute(Graph graph) {
        return execute(graph, new GraphContext());
    }

    public GraphTestRun executeRun(Graph graph) {
        return executeRun(graph, new GraphContext());
    }

    public GraphResult execute(Graph graph, GraphContext ctx) {
        return executeRun(graph, ctx).result();
    }

    public GraphTestRun executeRun(Graph graph, GraphContext ctx) {
        // The legacy plan is rebuilt per run because its rules depend on which nodes the given
        // graph has.
        ControlPlan effectivePlan = controlPlan != null ? controlPlan : legacyPlan(graph);
        lastRun = kernel.execute(registry, graph, ctx, operators, effectivePlan);
        return lastRun;
    }

    // ========== 断言方法 ==========

    public void assertNodeExecuted(String nodeId) {
        // A node missing from the status map gives null, so the message reads "but was null".
        NodeStatus status = requireResult().statusMap().get(nodeId);
        if (status != NodeStatus.COMPLETED) {
            throw new AssertionError("Expected node '" + nodeId + "' to be COMPLETED but was " + status);
        }
    }

    public void assertNodeSkipped(String nodeId) {
        NodeStatus status = requireResult().statusMap().get(nodeId);
        if (status != NodeStatus.SKIPPED) {
            throw new AssertionError("Expected node '" + nodeId + "' to be SKIPPED but was " + status);
        }
    }

    public void assertNodeFailed(String nodeId) {
        NodeStatus status = requireResult().statusMap().get(nodeId);
        if (status != NodeStatus.FAILED) {
            throw new AssertionError("Expected node '" + nodeId + "' to be FAILED but was " + status);
        }
    }

    /**
     * Looks only at COMPLETE entries and the first completion of each node. Each listed node must
     * have completed, and strictly later than the node before it; unlisted nodes are ignored. With
     * completions [a, b, c], (a, c) passes, while (c, a) fails at a, since index 0 <= 2. Listing
     * the same node twice also fails, because the index is equal.
     */
    public void assertExecutionOrder(String... nodeIds) {
        List<String> completed = executionLog().stream()
                .filter(e -> e.startsWith("COMPLETE:"))
                .map(e -> e.substring("COMPLETE:".length()))
                .toList();

        // -1 lets the first listed node sit at any index.
        int lastIndex = -1;
        String previousId = null;
        for (String nodeId : nodeIds) {
            int idx = completed.indexOf(nodeId);
            if (idx < 0) {
                throw new AssertionError("Node '" + nodeId + "' was not completed");
            }
            if (idx <= lastIndex) {
                throw new AssertionError("Expected '" + nodeId + "' after '"
                        + previousId + "' in execution order, but order was: " + completed);
            }
            lastIndex = idx;
            previousId = nodeId;
        }
    }

    public List<String> executionLog() {
        return lastRun == null ? List.of() : lastRun.executionLog();
    }

    public GraphResult lastResult() {
        return lastRun == null ? null : lastRun.result();
    }

    public ControlReport lastControlReport() {
        return lastRun == null ? null : lastRun.controlReport();
    }

    public List<InvocationProvenance> invocations() {
        return lastRun == null ? List.of() : lastRun.invocations();
    }

    public GraphTestRun lastRun() {
        return lastRun;
    }

    public void assertControlSatisfied() {
        ControlReport report = requireControlReport();
        if (!report.passed()) {
            throw new AssertionError("Control report failed: " + report.diagnostics());
        }
    }

    public void assertRuleConsumed(String ruleReference) {
        ControlReport report = requireControlReport();
        // Counters are keyed by rule reference; a missing key and a count of zero both fail.
        Long count = report.counters().get(ruleReference);
        if (count == null || count == 0L) {
            throw new AssertionError("Expected control rule '" + ruleReference + "' to be consumed");
        }
    }

    public void assertInvocation(
            String nodeId, int attempt, InvocationDisposition disposition) {
        // Matches on node id, attempt and disposition only; other call-site fields are ignored.
        boolean found = invocations().stream().anyMatch(event ->
                event.key().callSite().nodeId().equals(nodeId)
                        && event.key().attempt() == attempt
                        && event.disposition() == disposition);
        if (!found) {
            throw new AssertionError("Expected invocation node='" + nodeId
                    + "', attempt=" + attempt + ", disposition=" + disposition
                    + " but observed " + invocations());
        }
    }

    /**
     * Only EFFECT calls with REAL disposition count. With no run, invocations() is empty and this
     * passes.
     */
    public void assertNoRealEffects() {
        List<InvocationProvenance> realEffects = invocations().stream()
                .filter(event -> event.key().callSite().kind() == InvocationKind.EFFECT)
                .filter(event -> event.disposition() == InvocationDisposition.REAL)
                .toList();
        if (!realEffects.isEmpty()) {
            throw new AssertionError("Expected no real effects but observed: " + realEffects);
        }
    }

    private ControlReport requireControlReport() {
        if (lastRun == null) throw new IllegalStateException("No control report");
        return lastRun.controlReport();
    }

    private GraphResult requireResult() {
        if (lastRun == null) throw new IllegalStateException("No execution result");
        return lastRun.result();
    }

    /**
     * Graph nodes without an operator entry get no rule, and map entries whose ids are not graph
     * nodes are ignored. Each rule is named legacy:nodeId and selects that node with the binding's
     * kind. Its replace behavior carries the fingerprint legacy-test:nodeId:kind. Consumption of
     * at least zero lets a rule stay unconsumed without failing the report.
     */
    private ControlPlan legacyPlan(Graph graph) {
        ControlPlan.Builder plan = ControlPlan.builder();
        graph.nodes().forEach((nodeId, nodeSpec) -> {
            Object operator = operators.get(nodeId);
            if (operator == null) {
                return;
            }
            OperatorBinding binding = typedBinding(nodeId, operator);
            plan.rule(
                    ControlRule.rule(
                                    "legacy:" + nodeId,
                                    Selector.node(nodeId).kind(invocationKind(binding)),
                                    Behavior.replace(
                                            binding, "legacy-test:" + nodeId + ":" + binding.kind()))
                            .consumption(Consumption.atLeast(0L))
                            .build());
        });
        return plan.build();
    }

    /**
     * The checks run in order streaming, suspendable, plain Operator, so an object implementing
     * more than one interface gets the first matching binding. Any other object throws
     * IllegalArgumentException while the plan is built, before execution starts.
     */
    private static OperatorBinding typedBinding(String nodeId, Object operator) {
        String fingerprint = "legacy-test:" + nodeId;
        if (operator instanceof StreamingOperator<?, ?> streaming) {
            return OperatorBinding.streaming(streaming, fingerprint);
        }
        if (operator instanceof SuspendableOperator<?, ?> suspendable) {
            return OperatorBinding.suspendable(suspendable, fingerprint);
        }
        if (operator instanceof Operator<?, ?> normal) {
            return OperatorBinding.normal(normal, fingerprint);
        }
        throw new IllegalArgumentException(
                "Legacy test binding for node '" + nodeId + "' is not a supported operator type");
    }

    /**
     * Taking the kind from the binding makes the selector match calls of the same kind as the
     * bound operator.
     */
    private static InvocationKind invocationKind(OperatorBinding binding) {
        return binding.kind();
    }
}
