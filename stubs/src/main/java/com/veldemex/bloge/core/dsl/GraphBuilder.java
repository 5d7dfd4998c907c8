// Stand-in for the graph engine's graph builder; the engine itself is not in this repository.
package com.veldemex.bloge.core.dsl;

import com.veldemex.bloge.core.context.GraphContext;
import com.veldemex.bloge.core.context.NodeResults;
import com.veldemex.bloge.core.model.Graph;
import com.veldemex.bloge.core.model.NodeSpec;
import com.veldemex.bloge.core.operator.Operator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * Builds a graph node by node. {@code input} and {@code dependsOn} apply to the node added last.
 */
public class GraphBuilder {
    private final String name;
    private final Map<String, NodeSpec> nodes = new LinkedHashMap<>();
    private NodeSpec last;

    public GraphBuilder(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /**
     * An inline operator's reference is its class name.
     */
    public GraphBuilder node(String id, Operator<?, ?> operator) {
        Objects.requireNonNull(operator, "operator");
        if (nodes.containsKey(Objects.requireNonNull(id, "id"))) {
            throw new IllegalArgumentException("Duplicate node id: " + id);
        }
        return replaceLast(new NodeSpec(id, operator.getClass().getName(), operator, null, List.of()));
    }

    public GraphBuilder input(BiFunction<NodeResults, GraphContext, Object> input) {
        NodeSpec node = requireLast();
        return replaceLast(new NodeSpec(node.id(), node.operatorRef(), node.operator(),
                Objects.requireNonNull(input, "input"), node.dependsOn()));
    }

    public GraphBuilder dependsOn(String... nodeIds) {
        NodeSpec node = requireLast();
        return replaceLast(new NodeSpec(node.id(), node.operatorRef(), node.operator(), node.input(),
                List.of(nodeIds)));
    }

    /**
     * A dependency that is not declared above its node is refused by {@link Graph}.
     */
    public Graph build() {
        return new Graph(name, nodes);
    }

    private NodeSpec requireLast() {
        if (last == null) {
            throw new IllegalStateException("No node added yet");
        }
        return last;
    }

    private GraphBuilder replaceLast(NodeSpec node) {
        nodes.put(node.id(), node);
        last = node;
        return this;
    }
}
