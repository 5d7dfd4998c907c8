// Stand-in for the graph engine's durable control error; the engine itself is not in this repository.
package com.veldemex.bloge.core.control;

import com.veldemex.bloge.core.exception.CodedException;

public class DurableControlException extends CodedException {
    public DurableControlException(String code, String message) {
        super(code, message);
    }
}
