// Stand-in for the graph engine's durable store adapters; the engine itself is not in this repository.
package com.veldemex.bloge.durable;

import com.veldemex.bloge.core.checkpoint.CheckpointCodec;
import com.veldemex.bloge.core.runtime.checkpoint.ExecutionCheckpointStore;
import com.veldemex.bloge.core.runtime.event.EventMatcherStore;
import com.veldemex.bloge.core.runtime.execution.ExecutionStore;
import com.veldemex.bloge.core.spi.EventCorrelationStore;
import com.veldemex.bloge.core.spi.TimeSource;

public final class StoreAdapters {
    private StoreAdapters() {
    }

    /**
     * An event correlation store layered over the matcher store that reads checkpoints and
     * executions through the given stores.
     */
    public static EventCorrelationStore wrapEventMatcherStore(
            EventMatcherStore matcherStore, ExecutionCheckpointStore checkpointStore,
            ExecutionStore executionStore, CheckpointCodec codec, TimeSource timeSource) {
        return new MatcherCorrelationStore(matcherStore, checkpointStore, executionStore, codec, timeSource);
    }

    private record MatcherCorrelationStore(
            EventMatcherStore matcherStore, ExecutionCheckpointStore checkpointStore,
            ExecutionStore executionStore, CheckpointCodec codec, TimeSource timeSource)
            implements EventCorrelationStore {
    }
}
