// Stand-in for the graph engine's default operator registry; the engine itself is not in this repository.
package com.veldemex.bloge.core.spi;

import com.veldemex.bloge.core.operator.Operator;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultOperatorRegistry implements OperatorRegistry {
    private final Map<String, Operator<?, ?>> operators = new ConcurrentHashMap<>();

    @Override
    public void register(String ref, Operator<?, ?> operator) {
        operators.put(Objects.requireNonNull(ref, "ref"), Objects.requireNonNull(operator, "operator"));
    }

    @Override
    public Optional<Operator<?, ?>> find(String ref) {
        return Optional.ofNullable(operators.get(ref));
    }
}
