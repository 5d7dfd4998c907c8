/*
 * Tests TestGraphEngine.withDurableStores. Each execute leaves an execution record in the durable
 * execution store. A successful run also leaves a JSON checkpoint of the node outputs, while a
 * failed run leaves none. Record times come from the engine's manual clock.
 */
package com.veldemex.bloge.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldemex.bloge.core.dsl.GraphBuilder;
import com.veldemex.bloge.core.engine.GraphResult;
import com.veldemex.bloge.core.model.Graph;
import com.veldemex.bloge.core.runtime.execution.ExecutionRecord;
import com.veldemex.bloge.core.runtime.execution.ExecutionStatus;
import com.veldemex.bloge.core.spi.JsonCodec;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DurableTestGraphEngineTest {

    @Test
    void runLeavesACompletedRecordAndACheckpointOfTheOutputs() {
        TestGraphEngine engine = TestGraphEngine.withDurableStores(null);
        Graph graph = new GraphBuilder("durable")
                .node("a", MockOperator.returning(1))
                .node("b", MockOperator.of(input -> Map.of("total", ((Map<?, ?>) input).get("a"))))
                .dependsOn("a")
                .build();
        // Advancing the clock before the run lets createdAt prove that the record uses the
        // engine's clock, namely EPOCH plus one hour.
        engine.advanceTime(Duration.ofHours(1));

        GraphResult result = engine.execute(graph);

        // Durable stores do not change the node statuses compared with a plain engine.
        assertEquals(TestGraphEngine.create(null).execute(graph).statusMap(), result.statusMap());
        List<ExecutionRecord> records = engine.durableStores().executionStore().findByGraph("durable");
        assertEquals(1, records.size());
        ExecutionRecord record = records.getFirst();
        assertEquals(ExecutionStatus.COMPLETED, record.status());
        assertEquals(ManualTimeSource.EPOCH.plus(Duration.ofHours(1)), record.createdAt());
        String checkpoint = engine.durableStores().executionCheckpointStore().latest(record.executionId()).orElseThrow();
        // The checkpoint decodes to node id mapped to output; b's output is the map it built from
        // a's output 1.
        assertEquals(Map.of("a", 1, "b", Map.of("total", 1)), JsonCodec.DEFAULT.deserialize(checkpoint));
    }

    @Test
    void failingRunEndsItsRecordFailed() {
        TestGraphEngine engine = TestGraphEngine.withDurableStores(null);
        Graph graph = new GraphBuilder("broken")
                .node("a", MockOperator.throwing(new IllegalStateException("down")))
                .build();

        engine.execute(graph);

        ExecutionRecord record = engine.durableStores().executionStore().findByGraph("broken").getFirst();
        assertEquals(ExecutionStatus.FAILED, record.status());
        // The run failed, so no checkpoint exists and the Optional yields an empty list.
        assertEquals(List.of(), engine.durableStores().executionCheckpointStore().latest(record.executionId())
                .stream().toList());
    }
}
