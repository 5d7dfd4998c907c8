// Stand-in for the graph engine's numeric value semantics; the engine itself is not in this repository.
package com.veldemex.bloge.core.value;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class NumericValueClassifier {
    private NumericValueClassifier() {
    }

    public enum Kind {
        INTEGER,
        DECIMAL,
        NON_FINITE,
        UNSUPPORTED_NUMBER,
        NOT_NUMERIC
    }

    public static Kind classify(Object value) {
        return switch (value) {
            case Byte b -> Kind.INTEGER;
            case Short s -> Kind.INTEGER;
            case Integer i -> Kind.INTEGER;
            case Long l -> Kind.INTEGER;
            case BigInteger big -> Kind.INTEGER;
            case BigDecimal decimal -> Kind.DECIMAL;
            case Float f -> Float.isFinite(f) ? Kind.DECIMAL : Kind.NON_FINITE;
            case Double d -> Double.isFinite(d) ? Kind.DECIMAL : Kind.NON_FINITE;
            case Number other -> Kind.UNSUPPORTED_NUMBER;
            case null, default -> Kind.NOT_NUMERIC;
        };
    }
}
