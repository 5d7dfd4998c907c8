/*
 * Defines the value rules used to compare snapshot outputs. semanticEquals classifies both sides
 * with NumericValueClassifier: numbers compare by value across representations, maps by pairing
 * entries regardless of order, lists and arrays by position, and anything else by its JSON text.
 * semanticFingerprint builds a string form that uses the same numeric normalization.
 * collectHostTypes walks output trees and records the Java class of each leaf and map key under a
 * JSON Pointer path built by pointer. GraphSnapshotAssert.hostTypesForNode filters those paths per
 * node.
 */
package com.veldemex.bloge.test.snapshot;

import com.veldemex.bloge.core.spi.JsonCodec;
import com.veldemex.bloge.core.value.NumericValueClassifier;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Value semantics for snapshot comparisons. */
final class SnapshotValueSemantics {
    private SnapshotValueSemantics() {}

    static boolean semanticEquals(Object left, Object right) {
        // Identity also covers both sides being null.
        if (left == right) return true;
        if (left == null || right == null) return false;
        var leftKind = NumericValueClassifier.classify(left);
        var rightKind = NumericValueClassifier.classify(right);
        // If either side is numeric, the numeric path decides. A number against a value classified
        // NOT_NUMERIC is unequal.
        if (leftKind != NumericValueClassifier.Kind.NOT_NUMERIC
                || rightKind != NumericValueClassifier.Kind.NOT_NUMERIC) {
            return numericEquals(left, right, leftKind, rightKind);
        }
        // A Map against a List or array matches none of these checks and falls through to the JSON
        // comparison.
        if (left instanceof Map<?, ?> l && right instanceof Map<?, ?> r) return mapEquals(l, r);
        if (left instanceof List<?> l && right instanceof List<?> r) return listEquals(l, r);
        if (left.getClass().isArray() && right.getClass().isArray()) return arrayEquals(left, right);
        // If serialization fails, canonicalJson falls back to the class name plus toString.
        return canonicalJson(left).equals(canonicalJson(right));
    }

    static String semanticFingerprint(Object value) {
        if (value == null) return "null";
        var kind = NumericValueClassifier.classify(value);
        if (kind == NumericValueClassifier.Kind.INTEGER) {
            // Integer 5 and Long 5 both give "integer:5".
            return "integer:" + integerValue((Number) value);
        }
        if (kind == NumericValueClassifier.Kind.DECIMAL) {
            // stripTrailingZeros makes 1.50 and 1.5 both "decimal:1.5". The signum check maps any
            // zero, such as 0.00, to "decimal:0".
            var decimal = decimalValue((Number) value).stripTrailingZeros();
            return "decimal:" + (decimal.signum() == 0 ? "0" : decimal.toPlainString());
        }
        if (kind != NumericValueClassifier.Kind.NOT_NUMERIC) {
            // These kinds fingerprint by class name and hash code, so they match only for the same
            // class and hash.
            return "number:" + value.getClass().getName() + ":" + Objects.hashCode(value);
        }
        if (value instanceof Map<?, ?> map) {
            var entries = new ArrayList<String>(map.size());
            map.forEach((k, v) -> entries.add(semanticFingerprint(k) + "=" + semanticFingerprint(v)));
            // Sorting makes map fingerprints independent of iteration order, while list and array
            // entries keep their order.
            entries.sort(String::compareTo);
            return "map:" + entries;
        }
        if (value instanceof List<?> list) {
            var entries = new ArrayList<String>();
            list.forEach(item -> entries.add(semanticFingerprint(item)));
            return "list:" + entries;
        }
        if (value.getClass().isArray()) {
            var entries = new ArrayList<String>();
            for (int i = 0; i < Array.getLength(value); i++) entries.add(semanticFingerprint(Array.get(value, i)));
            return "array:" + entries;
        }
        return "value:" + canonicalJson(value);
    }

    static Map<String, String> collectHostTypes(Map<String, Object> nodeOutputs) {
        var types = new LinkedHashMap<String, String>();
        // The identity map holds only the containers on the current path. Each one is removed in
        // finally, so one object shared by two siblings is allowed and only a real cycle is
        // rejected.
        var active = new IdentityHashMap<Object, Boolean>();
        // Each node's tree is rooted at "/" followed by the escaped node id.
        nodeOutputs.forEach((nodeId, output) -> collectHostTypes(output, pointer("", nodeId), types, active));
        return Map.copyOf(types);
    }

    static String pointer(String parent, String token) {
        // "~" must be escaped before "/": "a/b" becomes "a~1b". In the reverse order the inserted
        // "~1" would be turned into "~01".
        return parent + "/" + token.replace("~", "~0").replace("/", "~1");
    }

    private static void collectHostTypes(Object value, String path, Map<String, String> types,
            IdentityHashMap<Object, Boolean> active) {
        // Null leaves record nothing, so in host types a null value looks the same as an absent
        // one.
        if (value == null) return;
        switch (value) {
            case Map<?, ?> map -> {
                enterContainer(value, path, active);
                try {
                    map.forEach((key, item) -> {
                        // Any key that is not a String, null included, aborts the collection with
                        // an IllegalArgumentException.
                        if (!(key instanceof String property)) {
                            throw new IllegalArgumentException("HOST_STRICT snapshot requires String map keys at "
                                    + path + "; found " + (key == null ? "null" : key.getClass().getName()));
                        }
                        // String is final, so every recorded key type is java.lang.String.
                        types.put("key:" + pointer(path, property), key.getClass().getName());
                        collectHostTypes(item, pointer(path, property), types, active);
                    });
                } finally { active.remove(value); }
            }
            // Map is checked before Iterable, so an object that is both is treated as a map. Other
            // Iterables are indexed in iteration order.
            case Iterable<?> iterable -> {
                enterContainer(value, path, active);
                try {
                    int index = 0;
                    for (var item : iterable) {
                        collectHostTypes(item, pointer(path, Integer.toString(index++)), types, active);
                    }
                } finally { active.remove(value); }
            }
            default -> {
                // Primitive arrays are walked too. Array.get boxes each element, so the leaf
                // records the wrapper class.
                if (value.getClass().isArray()) {
                    enterContainer(value, path, active);
                    try {
                        for (int i = 0; i < Array.getLength(value); i++) {
                            collectHostTypes(Array.get(value, i), pointer(path, Integer.toString(i)), types, active);
                        }
                    } finally { active.remove(value); }
                } else {
                    types.put("value:" + path, value.getClass().getName());
                }
            }
        }
    }

    private static void enterContainer(Object value, String path, IdentityHashMap<Object, Boolean> active) {
        // A non-null previous value means this container is already on the current path, which is
        // a cycle.
        if (active.put(value, Boolean.TRUE) != null) {
            throw new IllegalArgumentException("HOST_STRICT snapshot does not support cyclic values at " + path);
        }
    }

    private static boolean numericEquals(Object left, Object right,
            NumericValueClassifier.Kind leftKind, NumericValueClassifier.Kind rightKind) {
        // Different kinds are never equal, so an INTEGER and a DECIMAL value of the same magnitude
        // differ.
        if (leftKind != rightKind) return false;
        return switch (leftKind) {
            case INTEGER -> integerValue((Number) left).equals(integerValue((Number) right));
            // compareTo ignores scale, so 1.5 equals 1.50, where BigDecimal.equals would not.
            case DECIMAL -> decimalValue((Number) left).compareTo(decimalValue((Number) right)) == 0;
            case NON_FINITE, UNSUPPORTED_NUMBER ->
                    left.getClass() == right.getClass() && Objects.equals(left, right);
            // This case exists so the switch covers every kind. The caller enters only when one
            // side is numeric, so equal kinds here are never NOT_NUMERIC.
            case NOT_NUMERIC -> false;
        };
    }

    private static boolean mapEquals(Map<?, ?> left, Map<?, ?> right) {
        if (left.size() != right.size()) return false;
        // Each left entry claims the first right entry whose key and value are both semantically
        // equal. Removing the matched entry stops one right entry from matching twice, so Integer
        // key 1 matches Long key 1.
        var unmatched = new ArrayList<Map.Entry<?, ?>>(right.entrySet());
        for (var leftEntry : left.entrySet()) {
            int match = -1;
            for (int i = 0; i < unmatched.size(); i++) {
                var rightEntry = unmatched.get(i);
                if (semanticEquals(leftEntry.getKey(), rightEntry.getKey())
                        && semanticEquals(leftEntry.getValue(), rightEntry.getValue())) {
                    match = i;
                    break;
                }
            }
            if (match < 0) return false;
            unmatched.remove(match);
        }
        return unmatched.isEmpty();
    }

    private static boolean listEquals(List<?> left, List<?> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            if (!semanticEquals(left.get(i), right.get(i))) return false;
        }
        return true;
    }

    private static boolean arrayEquals(Object left, Object right) {
        int size = Array.getLength(left);
        if (size != Array.getLength(right)) return false;
        for (int i = 0; i < size; i++) {
            if (!semanticEquals(Array.get(left, i), Array.get(right, i))) return false;
        }
        return true;
    }

    private static BigInteger integerValue(Number value) {
        return value instanceof BigInteger integer ? integer : BigInteger.valueOf(value.longValue());
    }

    private static BigDecimal decimalValue(Number value) {
        // Going through toString turns a Double 0.1 into exactly 0.1 rather than the long binary
        // expansion that new BigDecimal(double) would give.
        return value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString());
    }

    private static String canonicalJson(Object value) {
        // Only RuntimeException is caught, and the fallback text includes the class name, so
        // values of different classes with the same toString still differ.
        try { return JsonCodec.DEFAULT.serialize(value); }
        catch (RuntimeException error) { return value.getClass().getName() + ":" + value; }
    }
}
