// Stand-in for the graph engine's operator registry; the engine itself is not in this repository.
package com.veldemex.bloge.core.spi;

import com.veldemex.bloge.core.operator.Operator;

import java.util.Optional;

public interface OperatorRegistry {
    void register(String ref, Operator<?, ?> operator);

    Optional<Operator<?, ?>> find(String ref);
}
