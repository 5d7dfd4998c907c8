// Stand-in for the graph engine's execution control model; the engine itself is not in this repository.
package com.veldemex.bloge.core.control;

import java.util.List;
import java.util.Map;

public record ControlReport(String controlFingerprint,
                            Map<String, Long> counters,
                            List<ControlDiagnostic> diagnostics) {
    public ControlReport {
        counters = Map.copyOf(counters);
        diagnostics = List.copyOf(diagnostics);
    }

    public boolean passed() {
        return diagnostics.isEmpty();
    }
}
