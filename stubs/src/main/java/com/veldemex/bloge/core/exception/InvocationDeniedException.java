// Stand-in for the graph engine's invocation denial; the engine itself is not in this repository.
package com.veldemex.bloge.core.exception;

public class InvocationDeniedException extends CodedException {
    public InvocationDeniedException(String code, String message) {
        super(code, message);
    }
}
