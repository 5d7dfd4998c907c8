// Stand-in for the graph engine's DSL compiler; the engine itself is not in this repository.
package com.veldemex.bloge.dsl.compiler;

import com.veldemex.bloge.core.model.Graph;
import com.veldemex.bloge.core.model.NodeSpec;
import com.veldemex.bloge.core.spi.OperatorRegistry;
import com.veldemex.bloge.dsl.parser.ParseException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Compiles line-based graph text, one statement a line, blank lines and '#' comments ignored:
 * <pre>
 * graph &lt;name&gt;
 * node &lt;id&gt; &lt;operatorRef&gt; [after &lt;id&gt;[, &lt;id&gt;...]]
 * </pre>
 * Syntax errors throw {@link ParseException}; a duplicate id, an unknown dependency or a ref the
 * registry lacks throws IllegalArgumentException. Nodes carry only their ref, and the engine
 * resolves it through the registry.
 */
public class GraphLoader {
    private final OperatorRegistry registry;

    public GraphLoader(OperatorRegistry registry) {
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    public Graph load(String text) {
        String name = null;
        Map<String, NodeSpec> nodes = new LinkedHashMap<>();
        String[] lines = text.split("\\R", -1);
        for (int index = 0; index < lines.length; index++) {
            int line = index + 1;
            String statement = lines[index].strip();
            if (statement.isEmpty() || statement.startsWith("#")) {
                continue;
            }
            String[] tokens = statement.split("\\s+", 4);
            if (name == null) {
                if (!tokens[0].equals("graph")) {
                    throw new ParseException(line, "expected 'graph <name>' first");
                }
                if (tokens.length != 2) {
                    throw new ParseException(line, "'graph' takes exactly one name");
                }
                name = tokens[1];
                continue;
            }
            switch (tokens[0]) {
                case "graph" -> throw new ParseException(line, "a second 'graph' line");
                case "node" -> {
                    NodeSpec node = node(tokens, line);
                    if (nodes.putIfAbsent(node.id(), node) != null) {
                        throw new IllegalArgumentException("Duplicate node id '" + node.id() + "' at line " + line);
                    }
                }
                default -> throw new ParseException(line, "unknown keyword '" + tokens[0] + "'");
            }
        }
        if (name == null) {
            throw new ParseException(lines.length, "no 'graph' line");
        }
        return new Graph(name, nodes);
    }

    private NodeSpec node(String[] tokens, int line) {
        if (tokens.length < 3) {
            throw new ParseException(line, "'node' needs an id and an operator ref");
        }
        List<String> dependsOn = List.of();
        if (tokens.length == 4) {
            String[] clause = tokens[3].split("\\s+", 2);
            if (!clause[0].equals("after")) {
                throw new ParseException(line, "unexpected '" + clause[0] + "'");
            }
            if (clause.length < 2) {
                throw new ParseException(line, "'after' needs node ids");
            }
            dependsOn = Arrays.stream(clause[1].split("\\s*,\\s*")).toList();
            if (dependsOn.stream().anyMatch(id -> id.isEmpty() || id.contains(" "))) {
                throw new ParseException(line, "malformed 'after' list");
            }
        }
        if (registry.find(tokens[2]).isEmpty()) {
            throw new IllegalArgumentException("Operator ref '" + tokens[2] + "' at line " + line + " is not registered");
        }
        return new NodeSpec(tokens[1], tokens[2], null, null, dependsOn);
    }
}
