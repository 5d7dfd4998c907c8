/*
 * Tests DslTestHelper, which compiles a small line-based graph language against an operator
 * registry. The constructor registers the operators "source" and "double", so PRICING compiles to
 * base feeding doubled. expectParseError returns the ParseException, whose message starts with
 * "Line N:". expectCompileError returns whatever failure compilation raised. Both helpers throw
 * AssertionError when the text compiles.
 */
package com.veldemex.bloge.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.bloge.core.model.Graph;
import com.veldemex.bloge.core.operator.Operator;
import com.veldemex.bloge.core.spi.DefaultOperatorRegistry;
import com.veldemex.bloge.dsl.parser.ParseException;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DslTestHelperTest {
    /**
     * The "#" comment line and the blank line are accepted. "after base" makes doubled depend on
     * base.
     */
    private static final String PRICING = """
            # two nodes
            graph pricing
            node base source

            node doubled double after base
            """;

    private final DefaultOperatorRegistry registry = new DefaultOperatorRegistry();
    private final DslTestHelper dsl = new DslTestHelper(registry);

    DslTestHelperTest() {
        registry.register("source", (input, ctx) -> 21);
        // The node's input is a map from upstream node id to output, so 21 from base becomes 42.
        Operator<Map<String, Object>, Object> doubling = (input, ctx) -> (Integer) input.get("base") * 2;
        registry.register("double", doubling);
    }

    private static void assertLine(int line, ParseException error) {
        assertTrue(error.getMessage().startsWith("Line " + line + ":"), error.getMessage());
    }

    @Test
    void compiledGraphRunsWithRegisteredOperators() {
        Graph graph = dsl.compile(PRICING);
        GraphTestRunner runner = new GraphTestRunner(registry, Map.of());

        runner.execute(graph);

        assertEquals("pricing", graph.name());
        runner.assertExecutionOrder("base", "doubled");
        assertEquals(42, runner.lastResult().results().getResults().get("doubled"));
    }

    @Test
    void syntaxErrorsAreParseErrorsNamingTheLine() {
        // Without a leading graph line, the very first node line is the error.
        assertLine(1, dsl.expectParseError("node base source"));
        assertLine(2, dsl.expectParseError("graph g\nnode base source extra"));
        // "after" without a dependency name is reported on the third line.
        assertLine(3, dsl.expectParseError("graph g\nnode a source\nnode b double after"));
        assertLine(2, dsl.expectParseError("graph g\ngraph h"));
        // An unknown keyword is a syntax error, not a compile error.
        assertLine(2, dsl.expectParseError("graph g\nedge a b"));
        assertThrows(AssertionError.class, () -> dsl.expectParseError(PRICING));
    }

    @Test
    void compileErrorsAreReported() {
        // An unknown operator name, an unknown dependency and a duplicate node id all parse but
        // fail to compile with IllegalArgumentException.
        assertInstanceOf(IllegalArgumentException.class, dsl.expectCompileError("graph g\nnode a missing"));
        assertInstanceOf(IllegalArgumentException.class, dsl.expectCompileError("graph g\nnode a source after z"));
        assertInstanceOf(IllegalArgumentException.class,
                dsl.expectCompileError("graph g\nnode a source\nnode a source"));
        // A syntax failure also counts as a compile error, so expectCompileError covers both
        // stages.
        assertInstanceOf(ParseException.class, dsl.expectCompileError("node a source"));
        assertThrows(AssertionError.class, () -> dsl.expectCompileError(PRICING));
    }
}
