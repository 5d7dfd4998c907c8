/*
 * Builds a graph engine for tests that is wired to a manual clock and a deterministic timer
 * service. Time-based scheduling therefore moves only when the test calls advanceTime. create
 * gives a plain engine. withDurableStores builds a durable engine over in-memory stores and
 * exposes the plain engine view through asGraphEngine, so the execute methods behave the same in
 * both modes. Tests can reach the clock, the timer service and the stores to drive time and to
 * assert on persisted state. In the create mode, durableEngine and durableStores are null.
 */
package com.veldemex.bloge.test;

import com.veldemex.bloge.core.checkpoint.CheckpointCodec;
import com.veldemex.bloge.core.context.GraphContext;
import com.veldemex.bloge.core.engine.GraphEngine;
import com.veldemex.bloge.core.engine.GraphResult;
import com.veldemex.bloge.core.model.Graph;
import com.veldemex.bloge.core.runtime.checkpoint.ExecutionCheckpointStore;
import com.veldemex.bloge.core.runtime.event.EventMatcherStore;
import com.veldemex.bloge.core.runtime.execution.ExecutionStore;
import com.veldemex.bloge.core.runtime.registry.GraphRegistryStore;
import com.veldemex.bloge.core.runtime.routing.RoutingStore;
import com.veldemex.bloge.core.runtime.wait.WaitStore;
import com.veldemex.bloge.core.runtime.work.WorkItemStore;
import com.veldemex.bloge.core.spi.DefaultOperatorRegistry;
import com.veldemex.bloge.core.spi.EventCorrelationStore;
import com.veldemex.bloge.core.spi.JsonCodec;
import com.veldemex.bloge.core.spi.OperatorRegistry;
import com.veldemex.bloge.durable.StoreAdapters;
import com.veldemex.bloge.durable.store.memory.InMemoryEventMatcherStore;
import com.veldemex.bloge.durable.store.memory.InMemoryExecutionCheckpointStore;
import com.veldemex.bloge.durable.store.memory.InMemoryExecutionStore;
import com.veldemex.bloge.durable.store.memory.InMemoryGraphRegistryStore;
import com.veldemex.bloge.durable.store.memory.InMemoryLeaseStore;
import com.veldemex.bloge.durable.store.memory.InMemoryRoutingStore;
import com.veldemex.bloge.durable.store.memory.InMemoryWaitStore;
import com.veldemex.bloge.durable.store.memory.InMemoryWorkItemStore;
import com.veldemex.bloge.runtime.engine.DurableGraphEngine;
import com.veldemex.bloge.runtime.lease.LeaseStore;
import com.veldemex.bloge.runtime.timer.TimerManager;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for testing graphs with deterministic timing, operators, and optional durable backends.
 */
public final class TestGraphEngine {

    private final GraphEngine engine;
    private final DurableGraphEngine durableEngine;
    private final ManualTimeSource timeSource;
    private final DeterministicTimerService timerService;
    private final DurableStores durableStores;

    private TestGraphEngine(
            GraphEngine engine,
            DurableGraphEngine durableEngine,
            ManualTimeSource timeSource,
            DeterministicTimerService timerService,
            DurableStores durableStores) {
        this.engine = engine;
        this.durableEngine = durableEngine;
        this.timeSource = timeSource;
        this.timerService = timerService;
        this.durableStores = durableStores;
    }

    /**
     * Creates a test engine without durable stores.
     */
    public static TestGraphEngine create(OperatorRegistry registry) {
        // The same time source goes to the timer service, the timer manager and the engine, so a
        // single advance moves all of them.
        ManualTimeSource ts = new ManualTimeSource();
        DeterministicTimerService timer = new DeterministicTimerService(ts);

        GraphEngine engine = GraphEngine.builder()
                .registry(registry != null ? registry : new DefaultOperatorRegistry())
                .timeSource(ts)
                .schedulerTimerSupport(new TimerManager(timer, ts))
                .interceptors(List.of())
                .listeners(List.of())
                .build();

        return new TestGraphEngine(engine, null, ts, timer, null);
    }

    /**
     * Creates a test engine backed by in-memory durable stores.
     */
    public static TestGraphEngine withDurableStores(OperatorRegistry registry) {
        ManualTimeSource ts = new ManualTimeSource();
        DeterministicTimerService timer = new DeterministicTimerService(ts);

        // Every store shares the manual clock, so timestamps they record follow the time the test
        // has advanced to.
        InMemoryExecutionStore executionStore = new InMemoryExecutionStore(ts);
        InMemoryExecutionCheckpointStore executionCheckpointStore =
                new InMemoryExecutionCheckpointStore(ts, executionStore);
        InMemoryWaitStore waitStore = new InMemoryWaitStore(ts, executionStore);
        InMemoryWorkItemStore workItemStore = new InMemoryWorkItemStore(ts, executionStore);
        // The lease store is not handed to the engine builder; tests reach it through
        // DurableStores.
        InMemoryLeaseStore leaseStore = new InMemoryLeaseStore(ts);
        InMemoryGraphRegistryStore graphRegistryStore = new InMemoryGraphRegistryStore(ts);
        InMemoryRoutingStore routingStore = new InMemoryRoutingStore(ts);
        InMemoryEventMatcherStore eventMatcherStore = new InMemoryEventMatcherStore(ts);

        // Simple JSON-backed checkpoint codec for tests.
        CheckpointCodec checkpointCodec = new CheckpointCodec() {
            // Delegates all serialization to the default JSON codec.
            private final JsonCodec json = JsonCodec.DEFAULT;

            @Override
            public String serialize(Object value) {
                return json.serialize(value);
            }

            @Override
            public Object deserialize(String data) {
                return json.deserialize(data);
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> T deserialize(String data, Class<T> type) {
                // The type argument is ignored and the cast is unchecked, so a type mismatch shows
                // up only where the caller uses the value.
                return (T) json.deserialize(data);
            }
        };

        EventCorrelationStore eventCorrelationStore =
                StoreAdapters.wrapEventMatcherStore(eventMatcherStore, executionCheckpointStore, executionStore, checkpointCodec, ts);

        DurableGraphEngine durableEngine = DurableGraphEngine.builder()
                .registry(registry != null ? registry : new DefaultOperatorRegistry())
                .timeSource(ts)
                .schedulerTimerSupport(new TimerManager(timer, ts))
                .executionStore(executionStore)
                .executionCheckpointStore(executionCheckpointStore)
                .waitStore(waitStore)
                .workItemStore(workItemStore)
                .checkpointCodec(checkpointCodec)
                .eventCorrelationStore(eventCorrelationStore)
                .graphRegistryStore(graphRegistryStore)
                .routingStore(routingStore)
                .interceptors(List.of())
                .listeners(List.of())
                .build();

        // The plain engine view of the durable engine, so execute and executeWithOperators run
        // through the durable path.
        GraphEngine engine = durableEngine.asGraphEngine();

        // The same store instances given to the builder are grouped for assertions, so a test
        // inspects exactly the state the engine wrote.
        return new TestGraphEngine(
                engine, durableEngine, ts, timer,
                new DurableStores(
                        executionStore, executionCheckpointStore, waitStore, workItemStore,
                        leaseStore, graphRegistryStore, routingStore, eventMatcherStore,
                        eventCorrelationStore));
    }

    public GraphEngine engine() {
        return engine;
    }

    public DurableGraphEngine durableEngine() {
        return durableEngine;
    }

    public ManualTimeSource timeSource() {
        return timeSource;
    }

    public DeterministicTimerService timerService() {
        return timerService;
    }

    public DurableStores durableStores() {
        return durableStores;
    }

    /**
     * Throws IllegalArgumentException for a zero or negative duration. It may also rethrow a
     * failure from an advance callback.
     */
    public void advanceTime(Duration d) {
        timeSource.advance(d);
    }

    public void awaitPendingSleepers(int count) {
        // Uses a fixed 5-second real-time timeout, after which IllegalStateException is thrown.
        timeSource.awaitPendingSleepers(count, Duration.ofSeconds(5));
    }

    public GraphResult execute(Graph graph) {
        // Each call gets a new empty context, so no state carries over between runs.
        return engine.execute(graph, new GraphContext());
    }

    public GraphResult execute(Graph graph, GraphContext ctx) {
        return engine.execute(graph, ctx);
    }

    public GraphResult executeWithOperators(
            Graph graph, GraphContext ctx, Map<String, ?> operatorMap) {
        return engine.executeWithOperators(graph, ctx, operatorMap);
    }

    /**
     * Grouped references to in-memory durable stores for assertion purposes.
     */
    public record DurableStores(
            ExecutionStore executionStore,
            ExecutionCheckpointStore executionCheckpointStore,
            WaitStore waitStore,
            WorkItemStore workItemStore,
            LeaseStore leaseStore,
            GraphRegistryStore graphRegistryStore,
            RoutingStore routingStore,
            EventMatcherStore eventMatcherStore,
            EventCorrelationStore eventCorrelationStore) {
    }
}
