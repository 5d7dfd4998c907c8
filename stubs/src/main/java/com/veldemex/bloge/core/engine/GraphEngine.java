// Stand-in for the graph engine's executor; the engine itself is not in this repository.
package com.veldemex.bloge.core.engine;

import com.veldemex.bloge.core.context.GraphContext;
import com.veldemex.bloge.core.context.NodeResults;
import com.veldemex.bloge.core.control.ExecutionControlAuthority;
import com.veldemex.bloge.core.control.ExecutionControlAuthorizationException;
import com.veldemex.bloge.core.control.ExecutionControlPermit;
import com.veldemex.bloge.core.control.ExecutionOptions;
import com.veldemex.bloge.core.control.ExecutionProfile;
import com.veldemex.bloge.core.control.InvocationCallSite;
import com.veldemex.bloge.core.control.InvocationDisposition;
import com.veldemex.bloge.core.control.InvocationKey;
import com.veldemex.bloge.core.control.InvocationKind;
import com.veldemex.bloge.core.control.InvocationOutcome;
import com.veldemex.bloge.core.control.InvocationProvenance;
import com.veldemex.bloge.core.control.RetryDisposition;
import com.veldemex.bloge.core.model.Graph;
import com.veldemex.bloge.core.model.NodeError;
import com.veldemex.bloge.core.model.NodeSpec;
import com.veldemex.bloge.core.model.NodeStatus;
import com.veldemex.bloge.core.operator.Operator;
import com.veldemex.bloge.core.operator.OperatorContext;
import com.veldemex.bloge.core.operator.StreamingOperator;
import com.veldemex.bloge.core.operator.SuspendException;
import com.veldemex.bloge.core.operator.SuspendableOperator;
import com.veldemex.bloge.core.spi.DefaultOperatorRegistry;
import com.veldemex.bloge.core.spi.ExecutionInterceptor;
import com.veldemex.bloge.core.spi.ExecutionListener;
import com.veldemex.bloge.core.spi.OperatorRegistry;
import com.veldemex.bloge.core.spi.TimeSource;
import com.veldemex.bloge.core.spi.event.NodeEvent;
import com.veldemex.bloge.execution.control.codec.CanonicalValues;
import com.veldemex.bloge.execution.control.model.ControlRule;
import com.veldemex.bloge.execution.control.runtime.PlanExecutionControl;
import com.veldemex.bloge.runtime.timer.TimerManager;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Runs a graph's nodes one at a time on the calling thread, in declaration order. A node whose
 * dependencies did not all complete is skipped.
 */
public class GraphEngine {
    private final OperatorRegistry registry;
    private final TimeSource timeSource;
    private final TimerManager timerManager;
    private final List<ExecutionInterceptor> interceptors;
    private final List<ExecutionListener> listeners;
    private final ExecutionControlAuthority authority;
    private final Duration inMemorySuspendTtl;

    protected GraphEngine(Builder builder) {
        this.registry = builder.registry;
        this.timeSource = builder.timeSource;
        this.timerManager = builder.timerManager;
        this.interceptors = List.copyOf(builder.interceptors);
        this.listeners = List.copyOf(builder.listeners);
        this.authority = builder.authority;
        this.inMemorySuspendTtl = builder.inMemorySuspendTtl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public GraphResult execute(Graph graph, GraphContext ctx) {
        return executeWithOperators(graph, ctx, Map.of(), ExecutionOptions.builder().build());
    }

    public GraphResult execute(Graph graph, GraphContext ctx, ExecutionOptions options) {
        return executeWithOperators(graph, ctx, Map.of(), options);
    }

    public GraphResult executeWithOperators(Graph graph, GraphContext ctx, Map<String, ?> operators) {
        return executeWithOperators(graph, ctx, operators, ExecutionOptions.builder().build());
    }

    /**
     * An operator in {@code operators} replaces the operator of the node with that id.
     */
    public GraphResult executeWithOperators(
            Graph graph, GraphContext ctx, Map<String, ?> operators, ExecutionOptions options) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(operators, "operators");
        authorize(Objects.requireNonNull(options, "options"));
        return new Run(graph, ctx, operators, options, startRun(graph)).execute();
    }

    /**
     * Permits are issued only to this engine's own authority.
     */
    public ExecutionControlPermit issueExecutionControlPermit(ExecutionControlAuthority authority, Duration ttl) {
        if (authority == null || authority != this.authority) {
            throw new ExecutionControlAuthorizationException(
                    "EXECUTION_CONTROL_AUTHORITY_FOREIGN", "Authority is not this engine's");
        }
        return new ExecutionControlPermit(authority, timeSource.now().plus(ttl));
    }

    /**
     * The extension point of durable engines: called once a run is authorized, before any node
     * runs. The tracker names the run and hears of its progress.
     */
    protected RunTracker startRun(Graph graph) {
        String executionId = UUID.randomUUID().toString();
        return () -> executionId;
    }

    protected interface RunTracker {
        String executionId();

        /**
         * Called after each completed node with the outputs so far.
         */
        default void nodeCompleted(Map<String, Object> outputs) {
        }

        default void finished(GraphResult result) {
        }
    }

    private void authorize(ExecutionOptions options) {
        if (options.control() == null) {
            if (options.profile() == ExecutionProfile.CONTROLLED_CERTIFICATION) {
                throw new ExecutionControlAuthorizationException("EXECUTION_CONTROL_REQUIRED",
                        "Profile CONTROLLED_CERTIFICATION requires an execution control");
            }
            return;
        }
        ExecutionControlPermit permit = options.permit();
        if (permit == null) {
            throw new ExecutionControlAuthorizationException("EXECUTION_CONTROL_PERMIT_MISSING",
                    "An execution control requires a permit");
        }
        if (permit.authority() != authority) {
            throw new ExecutionControlAuthorizationException("EXECUTION_CONTROL_AUTHORITY_FOREIGN",
                    "Permit was issued by another authority");
        }
        if (!timeSource.now().isBefore(permit.expiresAt())) {
            throw new ExecutionControlAuthorizationException("EXECUTION_CONTROL_PERMIT_EXPIRED",
                    "Permit expired at " + permit.expiresAt());
        }
    }

    private static InvocationKind kindOf(Operator<?, ?> operator) {
        if (operator instanceof StreamingOperator<?, ?>) {
            return InvocationKind.STREAMING;
        }
        return operator instanceof SuspendableOperator<?, ?> ? InvocationKind.SUSPENDABLE : InvocationKind.NORMAL;
    }

    /**
     * "sha256:" of the canonical text, or of "opaque:" and the class name when the value has none.
     */
    private static String digest(Object value) {
        try {
            return CanonicalValues.sha256(CanonicalValues.encode(value));
        } catch (IllegalArgumentException opaque) {
            return CanonicalValues.sha256("opaque:" + value.getClass().getName());
        }
    }

    private static String artifactFingerprint(Graph graph) {
        List<Object> nodes = new ArrayList<>();
        graph.nodes().values().forEach(node -> nodes.add(
                Map.of("id", node.id(), "operatorRef", node.operatorRef(), "dependsOn", node.dependsOn())));
        return digest(Map.of("name", graph.name(), "nodes", nodes));
    }

    private record Invocation(InvocationCallSite site, Optional<ControlRule> rule, String inputDigest) {
    }

    /**
     * State of one run.
     */
    private final class Run {
        private final Graph graph;
        private final GraphContext ctx;
        private final Map<String, ?> operators;
        private final ExecutionOptions options;
        private final RunTracker tracker;
        private final String artifactFingerprint;
        private final Map<String, NodeStatus> statuses = new LinkedHashMap<>();
        private final Map<String, Object> outputs = new LinkedHashMap<>();
        private final NodeResults results = new NodeResults(outputs);
        private final List<NodeError> errors = new ArrayList<>();

        private Run(Graph graph, GraphContext ctx, Map<String, ?> operators, ExecutionOptions options,
                    RunTracker tracker) {
            this.graph = graph;
            this.ctx = ctx;
            this.operators = operators;
            this.options = options;
            this.tracker = tracker;
            this.artifactFingerprint = artifactFingerprint(graph);
        }

        private GraphResult execute() {
            graph.nodes().values().forEach(this::runNode);
            GraphResult result = new GraphResult(
                    statuses, new NodeResults(new LinkedHashMap<>(outputs)), errors, List.of());
            if (options.control() != null && !result.isSuspended()) {
                options.control().finish();
            }
            tracker.finished(result);
            return result;
        }

        private void runNode(NodeSpec node) {
            String id = node.id();
            Optional<String> blocker = node.dependsOn().stream()
                    .filter(dependency -> statuses.get(dependency) != NodeStatus.COMPLETED)
                    .findFirst();
            if (blocker.isPresent()) {
                statuses.put(id, NodeStatus.SKIPPED);
                String reason = "Dependency '" + blocker.get() + "' is " + statuses.get(blocker.get());
                listeners.forEach(listener -> listener.onNodeSkipped(
                        new NodeEvent.NodeSkippedEvent(graph.name(), id, reason)));
                return;
            }
            listeners.forEach(listener -> listener.onNodeStart(new NodeEvent.NodeStartEvent(graph.name(), id)));
            Instant started = timeSource.now();
            Operator<?, ?> invoked = null;
            Invocation invocation = null;
            Instant operatorStarted;
            Object output;
            try {
                Object input = node.input() != null ? node.input().apply(results, ctx) : dependencyOutputs(node);
                Operator<?, ?> operator = resolveOperator(node);
                InvocationCallSite site = new InvocationCallSite(
                        artifactFingerprint, graph.name(), id, node.operatorRef(), kindOf(operator));
                PlanExecutionControl control = options.control();
                Optional<ControlRule> rule = control == null ? Optional.empty() : control.resolve(site);
                invoked = rule.<Operator<?, ?>>map(matched -> matched.behavior().binding().operator()).orElse(operator);
                invocation = new Invocation(site, rule, digest(input));
                operatorStarted = timeSource.now();
                output = call(id, invoked, input);
            } catch (Exception e) {
                if (e instanceof SuspendException && invoked instanceof SuspendableOperator<?, ?>) {
                    statuses.put(id, NodeStatus.SUSPENDED);
                    observe(invocation, InvocationOutcome.SUSPENDED, null, null);
                    return;
                }
                statuses.put(id, NodeStatus.FAILED);
                errors.add(new NodeError(id, 1, e));
                if (invocation != null) {
                    observe(invocation, InvocationOutcome.FAILED, e.getClass().getName(), null);
                }
                listeners.forEach(listener -> listener.onNodeFailed(
                        new NodeEvent.NodeFailedEvent(graph.name(), id, e)));
                return;
            }
            Instant finished = timeSource.now();
            statuses.put(id, NodeStatus.COMPLETED);
            outputs.put(id, output);
            observe(invocation, InvocationOutcome.SUCCEEDED, null, digest(output));
            NodeEvent.NodeCompleteEvent event = new NodeEvent.NodeCompleteEvent(graph.name(), id,
                    tracker.executionId(), output, Duration.between(started, finished),
                    Duration.between(operatorStarted, finished), node.operatorRef());
            listeners.forEach(listener -> listener.onNodeComplete(event));
            tracker.nodeCompleted(results.getResults());
        }

        private Map<String, Object> dependencyOutputs(NodeSpec node) {
            Map<String, Object> input = new LinkedHashMap<>();
            node.dependsOn().forEach(dependency -> input.put(dependency, outputs.get(dependency)));
            return input;
        }

        /**
         * The override for the node id, else the node's own operator, else the registry's.
         */
        private Operator<?, ?> resolveOperator(NodeSpec node) {
            Object override = operators.get(node.id());
            if (override != null) {
                if (!(override instanceof Operator<?, ?> operator)) {
                    throw new IllegalArgumentException("Override for node '" + node.id() + "' is not an operator");
                }
                return operator;
            }
            if (node.operator() != null) {
                return node.operator();
            }
            return registry.find(node.operatorRef()).orElseThrow(() -> new IllegalStateException(
                    "No operator registered for '" + node.operatorRef() + "' of node '" + node.id() + "'"));
        }

        @SuppressWarnings("unchecked")
        private Object call(String nodeId, Operator<?, ?> operator, Object input) throws Exception {
            Operator<Object, Object> target = (Operator<Object, Object>) operator;
            OperatorContext context = new OperatorContext(timeSource);
            Callable<Object> proceed = () -> target.execute(input, context);
            for (ExecutionInterceptor interceptor : interceptors.reversed()) {
                Callable<Object> next = proceed;
                proceed = () -> interceptor.intercept(nodeId, input, next);
            }
            return proceed.call();
        }

        private void observe(Invocation invocation, InvocationOutcome outcome, String errorType, String outputDigest) {
            Optional<ControlRule> rule = invocation.rule();
            options.observer().accept(new InvocationProvenance(
                    new InvocationKey(invocation.site(), 1, 1L),
                    rule.isPresent() ? InvocationDisposition.REPLACED : InvocationDisposition.REAL,
                    rule.map(matched -> List.of(matched.reference())).orElse(List.of()),
                    rule.map(matched -> matched.behavior().implementationFingerprint())
                            .orElse(invocation.site().operatorRef()),
                    outcome, RetryDisposition.NONE, errorType, invocation.inputDigest(), outputDigest));
        }
    }

    public static final class Builder {
        private OperatorRegistry registry = new DefaultOperatorRegistry();
        private TimeSource timeSource = TimeSource.SYSTEM;
        private TimerManager timerManager;
        private List<ExecutionInterceptor> interceptors = List.of();
        private List<ExecutionListener> listeners = List.of();
        private ExecutionControlAuthority authority;
        private Duration inMemorySuspendTtl;

        private Builder() {
        }

        public Builder registry(OperatorRegistry registry) {
            this.registry = Objects.requireNonNull(registry, "registry");
            return this;
        }

        public Builder timeSource(TimeSource timeSource) {
            this.timeSource = Objects.requireNonNull(timeSource, "timeSource");
            return this;
        }

        public Builder schedulerTimerSupport(TimerManager timerManager) {
            this.timerManager = timerManager;
            return this;
        }

        public Builder interceptors(List<? extends ExecutionInterceptor> interceptors) {
            this.interceptors = List.copyOf(interceptors);
            return this;
        }

        public Builder listeners(List<? extends ExecutionListener> listeners) {
            this.listeners = List.copyOf(listeners);
            return this;
        }

        public Builder executionControlAuthority(ExecutionControlAuthority authority) {
            this.authority = authority;
            return this;
        }

        public Builder inMemorySuspendTtl(Duration ttl) {
            this.inMemorySuspendTtl = ttl;
            return this;
        }

        public GraphEngine build() {
            return new GraphEngine(this);
        }
    }
}
