// Stand-in for the graph engine's effect access denial; the engine itself is not in this repository.
package com.veldemex.bloge.core.effect;

import com.veldemex.bloge.core.exception.CodedException;

public class EffectAccessDeniedException extends CodedException {
    public EffectAccessDeniedException(String code, String message) {
        super(code, message);
    }
}
