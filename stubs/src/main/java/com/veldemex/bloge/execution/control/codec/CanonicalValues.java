// Stand-in for the graph engine's canonical value codec; the engine itself is not in this repository.
package com.veldemex.bloge.execution.control.codec;

import com.veldemex.bloge.core.spi.JsonCodec;
import com.veldemex.bloge.core.value.NumericValueClassifier;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

/**
 * One canonical text per value, so equal values digest equal.
 */
public final class CanonicalValues {
    private CanonicalValues() {
    }

    /**
     * Null, booleans, strings, integers of any integral type, finite decimals without trailing
     * zeros, lists, and maps with string keys in sorted order; anything else is refused with
     * IllegalArgumentException.
     */
    public static String encode(Object value) {
        if (value == null || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof String text) {
            return JsonCodec.DEFAULT.serialize(text);
        }
        switch (NumericValueClassifier.classify(value)) {
            case INTEGER -> {
                return value instanceof BigInteger big ? big.toString() : Long.toString(((Number) value).longValue());
            }
            case DECIMAL -> {
                BigDecimal decimal = value instanceof BigDecimal exact ? exact : new BigDecimal(value.toString());
                return decimal.stripTrailingZeros().toPlainString();
            }
            case NON_FINITE, UNSUPPORTED_NUMBER -> throw unsupported(value);
            case NOT_NUMERIC -> { }
        }
        if (value instanceof List<?> list) {
            StringJoiner joined = new StringJoiner(",", "[", "]");
            list.forEach(item -> joined.add(encode(item)));
            return joined.toString();
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> sorted = new TreeMap<>();
            map.forEach((key, item) -> {
                if (!(key instanceof String name)) {
                    throw unsupported(key);
                }
                sorted.put(name, item);
            });
            StringJoiner joined = new StringJoiner(",", "{", "}");
            sorted.forEach((key, item) -> joined.add(encode(key) + ":" + encode(item)));
            return joined.toString();
        }
        throw unsupported(value);
    }

    /**
     * "sha256:" followed by the lowercase hex digest of the text's UTF-8 bytes.
     */
    public static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return "sha256:" + HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is required by the Java platform", impossible);
        }
    }

    private static IllegalArgumentException unsupported(Object value) {
        return new IllegalArgumentException("Value has no canonical form: "
                + (value == null ? "null" : value.getClass().getName()));
    }
}
