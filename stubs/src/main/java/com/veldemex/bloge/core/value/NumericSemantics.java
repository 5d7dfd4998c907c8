// Stand-in for the graph engine's numeric value semantics; the engine itself is not in this repository.
package com.veldemex.bloge.core.value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

/**
 * How one numeric profile turns literals into host values and names them. EXACT_V2 keeps integers
 * as Long (BigInteger beyond 64 bits) and decimals as BigDecimal with their scale; LEGACY_V1 uses
 * Integer (Long beyond 32 bits) and Double.
 */
public final class NumericSemantics {
    private final NumericProfile profile;

    NumericSemantics(NumericProfile profile) {
        this.profile = Objects.requireNonNull(profile, "profile");
    }

    public Object materialize(NumericLiteralKind kind, String lexeme, int line, int column) {
        try {
            if (kind == NumericLiteralKind.DECIMAL) {
                BigDecimal decimal = new BigDecimal(lexeme);
                return profile == NumericProfile.EXACT_V2 ? decimal : (Object) decimal.doubleValue();
            }
            BigInteger integer = new BigInteger(lexeme);
            if (profile == NumericProfile.LEGACY_V1 && integer.bitLength() < Integer.SIZE) {
                return integer.intValue();
            }
            if (integer.bitLength() < Long.SIZE) {
                return integer.longValue();
            }
            if (profile == NumericProfile.EXACT_V2) {
                return integer;
            }
            throw new NumberFormatException("beyond 64 bits");
        } catch (NumberFormatException e) {
            throw new NumericEvaluationException("INVALID_NUMERIC_LITERAL", "Invalid " + kind
                    + " literal '" + lexeme + "' at line " + line + ", column " + column);
        }
    }

    public String semanticTypeName(Object value) {
        if (profile == NumericProfile.LEGACY_V1) {
            return "Number";
        }
        return switch (NumericValueClassifier.classify(value)) {
            case INTEGER -> "Integer";
            case DECIMAL -> "Decimal";
            default -> "Number";
        };
    }
}
