// Stand-in for the graph engine's control plan error; the engine itself is not in this repository.
package com.veldemex.bloge.execution.control.runtime;

import com.veldemex.bloge.core.exception.CodedException;

public class ControlPlanException extends CodedException {
    public ControlPlanException(String code, String message) {
        super(code, message);
    }
}
