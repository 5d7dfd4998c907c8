// Stand-in for the graph engine's execution lease fencing switch; the engine itself is not in this repository.
package com.veldemex.bloge.durable.store;

/**
 * Process-wide execution lease fencing configuration: off and not strict by default.
 */
public final class ExecutionLeaseFencing {
    private static volatile Configuration current = new Configuration(false, false);

    private ExecutionLeaseFencing() {
    }

    /**
     * Applies the configuration until the returned scope is closed, which restores the one it
     * replaced.
     */
    public static AutoCloseable withTemporaryConfiguration(boolean enabled, boolean strictMode) {
        Configuration replaced = current;
        current = new Configuration(enabled, strictMode);
        return () -> current = replaced;
    }

    public static boolean enabled() {
        return current.enabled();
    }

    public static boolean strictMode() {
        return current.strictMode();
    }

    private record Configuration(boolean enabled, boolean strictMode) {
    }
}
