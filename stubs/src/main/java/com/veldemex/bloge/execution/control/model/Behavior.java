// Stand-in for the graph engine's control plan model; the engine itself is not in this repository.
package com.veldemex.bloge.execution.control.model;

import com.veldemex.bloge.core.control.OperatorBinding;

import java.util.Objects;

/**
 * Replaces the matched invocation by the binding's operator.
 */
public record Behavior(OperatorBinding binding, String implementationFingerprint) {
    public Behavior {
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(implementationFingerprint, "implementationFingerprint");
    }

    public static Behavior replace(OperatorBinding binding, String implementationFingerprint) {
        return new Behavior(binding, implementationFingerprint);
    }
}
