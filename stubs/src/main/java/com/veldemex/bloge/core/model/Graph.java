// Stand-in for the graph engine's graph model; the engine itself is not in this repository.
package com.veldemex.bloge.core.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A named graph whose nodes keep their declaration order. Every dependency must name a node
 * declared above it, so declaration order is also a valid execution order.
 */
public record Graph(String name, Map<String, NodeSpec> nodes) {
    public Graph {
        Objects.requireNonNull(name, "name");
        Set<String> declared = new HashSet<>();
        for (NodeSpec node : nodes.values()) {
            for (String dependency : node.dependsOn()) {
                if (!declared.contains(dependency)) {
                    throw new IllegalArgumentException("Node '" + node.id()
                            + "' depends on '" + dependency + "', which is not declared above it");
                }
            }
            declared.add(node.id());
        }
        nodes = Collections.unmodifiableMap(new LinkedHashMap<>(nodes));
    }
}
