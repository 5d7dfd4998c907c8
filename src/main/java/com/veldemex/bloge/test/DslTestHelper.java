package com.veldemex.bloge.test;

import com.veldemex.bloge.core.model.Graph;
import com.veldemex.bloge.core.spi.OperatorRegistry;
import com.veldemex.bloge.dsl.compiler.GraphLoader;
import com.veldemex.bloge.dsl.parser.ParseException;

/**
 * Helper for testing DSL compilation scenarios. Catches compilation exceptions in
 * expectXxx pattern for test assertions.
 */
public class DslTestHelper {

    private final GraphLoader loader;

    public DslTestHelper(OperatorRegistry registry) {
        this.loader = new GraphLoader(registry);
    }

    /**
     * Compile a DSL string, expecting success.
     */
    public Graph compile(String dslContent) {
        return loader.load(dslContent);
    }

    /**
     * Compile a DSL string, expecting a ParseException (syntax error). Throws AssertionError if
     * no exception is thrown.
     */
    public ParseException expectParseError(String dslContent) {
        try {
            loader.load(dslContent);
            // AssertionError is an Error, so the ParseException handler below does not catch it
            // and it reaches the test.
            throw new AssertionError("Expected ParseException but DSL compiled successfully");
        } catch (ParseException e) {
            return e;
        }
    }

    /**
     * Compile a DSL string, expecting a compilation error (ParseException, validation error, or
     * any related exception).
     */
    public Exception expectCompileError(String dslContent) {
        // Any RuntimeException counts as a compile error. The AssertionError thrown below is not a
        // RuntimeException, so it passes both handlers.
        try {
            loader.load(dslContent);
            throw new AssertionError("Expected compile error but DSL compiled successfully");
        } catch (ParseException e) {
            return e;
        } catch (RuntimeException e) {
            return e;
        }
    }
}
