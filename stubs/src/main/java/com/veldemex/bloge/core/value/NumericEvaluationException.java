// Stand-in for the graph engine's numeric evaluation error; the engine itself is not in this repository.
package com.veldemex.bloge.core.value;

import com.veldemex.bloge.core.exception.CodedException;

public class NumericEvaluationException extends CodedException {
    public NumericEvaluationException(String code, String message) {
        super(code, message);
    }
}
