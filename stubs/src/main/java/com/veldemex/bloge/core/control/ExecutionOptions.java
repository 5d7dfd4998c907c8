// Stand-in for the graph engine's execution control model; the engine itself is not in this repository.
package com.veldemex.bloge.core.control;

import com.veldemex.bloge.execution.control.runtime.PlanExecutionControl;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Options of one run: profile (STANDARD by default), an optional control with its permit, and an
 * optional observer of invocation provenance.
 */
public record ExecutionOptions(ExecutionProfile profile,
                               PlanExecutionControl control,
                               ExecutionControlPermit permit,
                               Consumer<InvocationProvenance> observer) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ExecutionProfile profile = ExecutionProfile.STANDARD;
        private PlanExecutionControl control;
        private ExecutionControlPermit permit;
        private Consumer<InvocationProvenance> observer = event -> { };

        private Builder() {
        }

        public Builder profile(ExecutionProfile profile) {
            this.profile = Objects.requireNonNull(profile, "profile");
            return this;
        }

        public Builder control(PlanExecutionControl control) {
            this.control = control;
            return this;
        }

        public Builder permit(ExecutionControlPermit permit) {
            this.permit = permit;
            return this;
        }

        public Builder observer(Consumer<InvocationProvenance> observer) {
            this.observer = Objects.requireNonNull(observer, "observer");
            return this;
        }

        public ExecutionOptions build() {
            return new ExecutionOptions(profile, control, permit, observer);
        }
    }
}
