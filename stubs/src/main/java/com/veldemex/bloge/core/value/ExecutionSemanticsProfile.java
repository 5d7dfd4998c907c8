// Stand-in for the graph engine's numeric value semantics; the engine itself is not in this repository.
package com.veldemex.bloge.core.value;

public enum ExecutionSemanticsProfile {
    LEGACY_V1(NumericProfile.LEGACY_V1),
    EXACT_V2(NumericProfile.EXACT_V2);

    private final NumericProfile numeric;

    ExecutionSemanticsProfile(NumericProfile numeric) {
        this.numeric = numeric;
    }

    public NumericProfile numeric() {
        return numeric;
    }
}
