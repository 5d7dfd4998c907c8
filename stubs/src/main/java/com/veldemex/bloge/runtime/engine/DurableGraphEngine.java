// Stand-in for the graph engine's durable executor; the engine itself is not in this repository.
package com.veldemex.bloge.runtime.engine;

import com.veldemex.bloge.core.checkpoint.CheckpointCodec;
import com.veldemex.bloge.core.engine.GraphEngine;
import com.veldemex.bloge.core.engine.GraphResult;
import com.veldemex.bloge.core.model.Graph;
import com.veldemex.bloge.core.runtime.checkpoint.ExecutionCheckpointStore;
import com.veldemex.bloge.core.runtime.execution.ExecutionStatus;
import com.veldemex.bloge.core.runtime.execution.ExecutionStore;
import com.veldemex.bloge.core.runtime.registry.GraphRegistryStore;
import com.veldemex.bloge.core.runtime.routing.RoutingStore;
import com.veldemex.bloge.core.runtime.wait.WaitStore;
import com.veldemex.bloge.core.runtime.work.WorkItemStore;
import com.veldemex.bloge.core.spi.EventCorrelationStore;
import com.veldemex.bloge.core.spi.ExecutionListener;
import com.veldemex.bloge.core.spi.ExecutionInterceptor;
import com.veldemex.bloge.core.spi.OperatorRegistry;
import com.veldemex.bloge.core.spi.TimeSource;
import com.veldemex.bloge.runtime.timer.TimerManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Runs graphs like {@link GraphEngine} and records each run in the stores: an execution record
 * whose id names the run, a checkpoint of the outputs after each completed node, and the final
 * status.
 */
public final class DurableGraphEngine {
    private final GraphEngine engine;

    private DurableGraphEngine(Builder builder) {
        ExecutionStore executionStore = Objects.requireNonNull(builder.executionStore, "executionStore");
        ExecutionCheckpointStore checkpointStore =
                Objects.requireNonNull(builder.executionCheckpointStore, "executionCheckpointStore");
        CheckpointCodec codec = Objects.requireNonNull(builder.checkpointCodec, "checkpointCodec");
        this.engine = new GraphEngine(builder.engine) {
            @Override
            protected RunTracker startRun(Graph graph) {
                String executionId = executionStore.create(graph.name()).executionId();
                return new RunTracker() {
                    @Override
                    public String executionId() {
                        return executionId;
                    }

                    @Override
                    public void nodeCompleted(Map<String, Object> outputs) {
                        checkpointStore.save(executionId, codec.serialize(outputs));
                    }

                    @Override
                    public void finished(GraphResult result) {
                        executionStore.updateStatus(executionId, result.isSuspended() ? ExecutionStatus.SUSPENDED
                                : result.isSuccess() ? ExecutionStatus.COMPLETED : ExecutionStatus.FAILED);
                    }
                };
            }
        };
    }

    public static Builder builder() {
        return new Builder();
    }

    public GraphEngine asGraphEngine() {
        return engine;
    }

    /**
     * The wait, work item, event correlation, graph registry and routing stores are kept for the
     * engine's later stages; no run here reads them.
     */
    public static final class Builder {
        private final GraphEngine.Builder engine = GraphEngine.builder();
        private ExecutionStore executionStore;
        private ExecutionCheckpointStore executionCheckpointStore;
        private CheckpointCodec checkpointCodec;
        private WaitStore waitStore;
        private WorkItemStore workItemStore;
        private EventCorrelationStore eventCorrelationStore;
        private GraphRegistryStore graphRegistryStore;
        private RoutingStore routingStore;

        private Builder() {
        }

        public Builder registry(OperatorRegistry registry) {
            engine.registry(registry);
            return this;
        }

        public Builder timeSource(TimeSource timeSource) {
            engine.timeSource(timeSource);
            return this;
        }

        public Builder schedulerTimerSupport(TimerManager timerManager) {
            engine.schedulerTimerSupport(timerManager);
            return this;
        }

        public Builder interceptors(List<? extends ExecutionInterceptor> interceptors) {
            engine.interceptors(interceptors);
            return this;
        }

        public Builder listeners(List<? extends ExecutionListener> listeners) {
            engine.listeners(listeners);
            return this;
        }

        public Builder executionStore(ExecutionStore executionStore) {
            this.executionStore = executionStore;
            return this;
        }

        public Builder executionCheckpointStore(ExecutionCheckpointStore executionCheckpointStore) {
            this.executionCheckpointStore = executionCheckpointStore;
            return this;
        }

        public Builder checkpointCodec(CheckpointCodec checkpointCodec) {
            this.checkpointCodec = checkpointCodec;
            return this;
        }

        public Builder waitStore(WaitStore waitStore) {
            this.waitStore = waitStore;
            return this;
        }

        public Builder workItemStore(WorkItemStore workItemStore) {
            this.workItemStore = workItemStore;
            return this;
        }

        public Builder eventCorrelationStore(EventCorrelationStore eventCorrelationStore) {
            this.eventCorrelationStore = eventCorrelationStore;
            return this;
        }

        public Builder graphRegistryStore(GraphRegistryStore graphRegistryStore) {
            this.graphRegistryStore = graphRegistryStore;
            return this;
        }

        public Builder routingStore(RoutingStore routingStore) {
            this.routingStore = routingStore;
            return this;
        }

        public DurableGraphEngine build() {
            return new DurableGraphEngine(this);
        }
    }
}
