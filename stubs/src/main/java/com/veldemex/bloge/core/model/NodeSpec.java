// Stand-in for the graph engine's node model; the engine itself is not in this repository.
package com.veldemex.bloge.core.model;

import com.veldemex.bloge.core.context.GraphContext;
import com.veldemex.bloge.core.context.NodeResults;
import com.veldemex.bloge.core.operator.Operator;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * One node. {@code operator} is null when the graph names only a reference, and {@code input} is
 * null when the node takes the map of its dependencies' outputs.
 */
public record NodeSpec(String id,
                       String operatorRef,
                       Operator<?, ?> operator,
                       BiFunction<NodeResults, GraphContext, Object> input,
                       List<String> dependsOn) {
    public NodeSpec {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(operatorRef, "operatorRef");
        dependsOn = List.copyOf(dependsOn);
    }
}
