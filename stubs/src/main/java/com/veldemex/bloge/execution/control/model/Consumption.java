// Stand-in for the graph engine's control plan model; the engine itself is not in this repository.
package com.veldemex.bloge.execution.control.model;

/**
 * How many times a rule must match before the run ends.
 */
public record Consumption(long minimum) {
    public Consumption {
        if (minimum < 0) {
            throw new IllegalArgumentException("Consumption minimum must not be negative: " + minimum);
        }
    }

    public static Consumption atLeast(long minimum) {
        return new Consumption(minimum);
    }
}
