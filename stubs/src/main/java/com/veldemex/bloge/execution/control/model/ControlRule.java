// Stand-in for the graph engine's control plan model; the engine itself is not in this repository.
package com.veldemex.bloge.execution.control.model;

import java.util.Objects;

public record ControlRule(String reference, Selector selector, Behavior behavior, Consumption consumption) {
    public ControlRule {
        Objects.requireNonNull(reference, "reference");
        Objects.requireNonNull(selector, "selector");
        Objects.requireNonNull(behavior, "behavior");
        Objects.requireNonNull(consumption, "consumption");
    }

    public static Builder rule(String reference, Selector selector, Behavior behavior) {
        return new Builder(reference, selector, behavior);
    }

    public static final class Builder {
        private final String reference;
        private final Selector selector;
        private final Behavior behavior;
        private Consumption consumption = Consumption.atLeast(1);

        private Builder(String reference, Selector selector, Behavior behavior) {
            this.reference = reference;
            this.selector = selector;
            this.behavior = behavior;
        }

        public Builder consumption(Consumption consumption) {
            this.consumption = consumption;
            return this;
        }

        public ControlRule build() {
            return new ControlRule(reference, selector, behavior, consumption);
        }
    }
}
