// Stand-in for the graph engine's execution control authorization error; the engine itself is not in this repository.
package com.veldemex.bloge.core.control;

import com.veldemex.bloge.core.exception.CodedException;

public class ExecutionControlAuthorizationException extends CodedException {
    public ExecutionControlAuthorizationException(String code, String message) {
        super(code, message);
    }
}
