// Stand-in for the graph engine's decision table violation; the engine itself is not in this repository.
package com.veldemex.bloge.core.exception;

public class DecisionTableViolationException extends CodedException {
    public DecisionTableViolationException(String code, String message) {
        super(code, message);
    }
}
