// Stand-in for the graph engine's DSL syntax error; the engine itself is not in this repository.
package com.veldemex.bloge.dsl.parser;

/**
 * A syntax error in graph text, naming its line.
 */
public class ParseException extends RuntimeException {
    private final int line;

    public ParseException(int line, String message) {
        super("Line " + line + ": " + message);
        this.line = line;
    }

    public int line() {
        return line;
    }
}
