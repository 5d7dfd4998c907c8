// Stand-in for the graph engine's DSL syntax error; the engine itself is not in this repository.
package com.veldemex.bloge.dsl.parser;

/**
 * A syntax error in graph text; the message names its line.
 */
public class ParseException extends RuntimeException {
    public ParseException(int line, String message) {
        super("Line " + line + ": " + message);
    }
}
