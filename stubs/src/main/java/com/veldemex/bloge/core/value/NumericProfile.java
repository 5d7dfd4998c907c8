// Stand-in for the graph engine's numeric value semantics; the engine itself is not in this repository.
package com.veldemex.bloge.core.value;

public enum NumericProfile {
    LEGACY_V1,
    EXACT_V2
}
