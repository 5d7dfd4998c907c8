// Stand-in for the graph engine's operator contract; the engine itself is not in this repository.
package com.veldemex.bloge.core.operator;

@FunctionalInterface
public interface Operator<I, O> {
    O execute(I input, OperatorContext ctx) throws Exception;
}
