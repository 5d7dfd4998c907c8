/*
 * Tests TestGraphEngine's ways of executing a graph and its manual clock with an operator that
 * sleeps on it. It also tests MockOperator's modes: returning a value, computing from the input,
 * recording calls and throwing.
 */
package com.veldemex.bloge.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.bloge.core.context.GraphContext;
import com.veldemex.bloge.core.dsl.GraphBuilder;
import com.veldemex.bloge.core.engine.GraphResult;
import com.veldemex.bloge.core.model.Graph;
import com.veldemex.bloge.core.model.NodeStatus;
import com.veldemex.bloge.core.spi.DefaultOperatorRegistry;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TestGraphEngineTest {

    @Test
    void executesGraphsAndOverridesNodeOperators() {
        TestGraphEngine engine = TestGraphEngine.create(new DefaultOperatorRegistry());
        Graph graph = GraphTestRunnerTest.chain();

        GraphResult plain = engine.execute(graph);
        GraphResult withContext = engine.execute(graph, new GraphContext());
        // The override applies to this call only and swaps b's operator; a and c run as built.
        GraphResult overridden = engine.executeWithOperators(graph, new GraphContext(),
                Map.of("b", MockOperator.returning("override")));

        assertEquals("real-c:{b=real-b}", plain.results().getResults().get("c"));
        assertEquals(plain.results().getResults(), withContext.results().getResults());
        assertEquals("real-c:{b=override}", overridden.results().getResults().get("c"));
    }

    @Test
    void delayingOperatorWaitsForTheManualClock() throws Exception {
        // Every node carries its own operator, so this engine is created without a registry.
        TestGraphEngine engine = TestGraphEngine.create(null);
        MockOperator<Object, String> slow = MockOperator.delaying(Duration.ofSeconds(30), "done");
        Graph graph = new GraphBuilder("timed").node("wait", slow).build();

        // The delaying operator blocks until the manual clock reaches its delay, so the run has to
        // go on another thread while this thread moves the clock.
        CompletableFuture<GraphResult> run = CompletableFuture.supplyAsync(() -> engine.execute(graph));
        // Waiting for one pending sleeper ensures the operator is already asleep before the clock
        // moves.
        engine.awaitPendingSleepers(1);
        // 29s is one second short of the 30s delay, so the run is still blocked.
        engine.advanceTime(Duration.ofSeconds(29));
        assertFalse(run.isDone());
        assertEquals(1, slow.callCount());
        // The last second reaches exactly 30s, which releases the sleeper.
        engine.advanceTime(Duration.ofSeconds(1));

        GraphResult result = run.get(5, TimeUnit.SECONDS);
        assertEquals("done", result.results().getResults().get("wait"));
        assertSame(engine.timeSource(), slow.invocations().getFirst().context().timeSource());
        assertEquals(ManualTimeSource.EPOCH.plusSeconds(30), engine.timeSource().now());
        // No sleeper is left after the run, so waiting for one gives up after 20ms with
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> engine.timeSource().awaitPendingSleepers(1, Duration.ofMillis(20)));
    }

    @Test
    void mockOperatorsReturnThrowAndRecord() {
        IllegalStateException failure = new IllegalStateException("boom");
        MockOperator<Object, Object> recording = MockOperator.recording();
        MockOperator<Object, Object> throwing = MockOperator.throwing(failure);
        // Before any call there is no last input to return.
        assertThrows(IllegalStateException.class, recording::lastInput);
        // b passes a's 7 through; c receives both a and b; d fails because its operator throws.
        Graph graph = new GraphBuilder("mocks")
                .node("a", MockOperator.returning(7))
                .node("b", MockOperator.of(input -> ((Map<?, ?>) input).get("a")))
                .dependsOn("a")
                .node("c", recording).dependsOn("a", "b")
                .node("d", throwing).dependsOn("c")
                .build();

        GraphResult result = TestGraphEngine.create(null).execute(graph);

        assertEquals(7, result.results().getResults().get("b"));
        assertEquals(Map.of("a", 7, "b", 7), recording.lastInput());
        assertEquals(List.of(Map.of("a", 7, "b", 7)),
                recording.invocations().stream().map(MockOperator.Invocation::input).toList());
        assertTrue(result.results().getResults().containsKey("c"));
        assertEquals(NodeStatus.FAILED, result.statusMap().get("d"));
        // The engine's error wraps the thrown exception as its cause, the same instance.
        assertSame(failure, result.errors().getFirst().exception().getCause());
        assertEquals(1, throwing.callCount());
    }
}
