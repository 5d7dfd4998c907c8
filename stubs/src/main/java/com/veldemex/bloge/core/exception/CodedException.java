// Stand-in for the graph engine's coded exception base; the engine itself is not in this repository.
package com.veldemex.bloge.core.exception;

import java.util.Objects;

/**
 * Shared base of the engine's unchecked exceptions that carry a stable code. None of its
 * subclasses extends another.
 */
public abstract class CodedException extends RuntimeException {
    private final String code;

    protected CodedException(String code, String message) {
        super(message);
        this.code = Objects.requireNonNull(code, "code");
    }

    public String code() {
        return code;
    }
}
