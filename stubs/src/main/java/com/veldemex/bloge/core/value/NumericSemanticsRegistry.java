// Stand-in for the graph engine's numeric value semantics; the engine itself is not in this repository.
package com.veldemex.bloge.core.value;

import java.util.EnumMap;
import java.util.Map;

public final class NumericSemanticsRegistry {
    private static final Map<NumericProfile, NumericSemantics> SEMANTICS = new EnumMap<>(NumericProfile.class);

    static {
        for (NumericProfile profile : NumericProfile.values()) {
            SEMANTICS.put(profile, new NumericSemantics(profile));
        }
    }

    private NumericSemanticsRegistry() {
    }

    public static NumericSemantics forProfile(ExecutionSemanticsProfile profile) {
        return SEMANTICS.get(profile.numeric());
    }
}
