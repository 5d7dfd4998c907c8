// Stand-in for the graph engine's effect binding error; the engine itself is not in this repository.
package com.veldemex.bloge.core.effect;

import com.veldemex.bloge.core.exception.CodedException;

public class EffectBindingException extends CodedException {
    public EffectBindingException(String code, String message) {
        super(code, message);
    }
}
