// Stand-in for the graph engine's execution control model; the engine itself is not in this repository.
package com.veldemex.bloge.core.control;

import com.veldemex.bloge.core.operator.Operator;
import com.veldemex.bloge.core.operator.StreamingOperator;
import com.veldemex.bloge.core.operator.SuspendableOperator;

import java.util.Objects;

/**
 * An operator bound with the invocation kind it serves and its implementation fingerprint.
 */
public record OperatorBinding(Operator<?, ?> operator, String fingerprint, InvocationKind kind) {
    public OperatorBinding {
        Objects.requireNonNull(operator, "operator");
        Objects.requireNonNull(fingerprint, "fingerprint");
        Objects.requireNonNull(kind, "kind");
    }

    public static OperatorBinding normal(Operator<?, ?> operator, String fingerprint) {
        return new OperatorBinding(operator, fingerprint, InvocationKind.NORMAL);
    }

    public static OperatorBinding suspendable(SuspendableOperator<?, ?> operator, String fingerprint) {
        return new OperatorBinding(operator, fingerprint, InvocationKind.SUSPENDABLE);
    }

    public static OperatorBinding streaming(StreamingOperator<?, ?> operator, String fingerprint) {
        return new OperatorBinding(operator, fingerprint, InvocationKind.STREAMING);
    }
}
