// Stand-in for the graph engine's operator context; the engine itself is not in this repository.
package com.veldemex.bloge.core.operator;

import com.veldemex.bloge.core.spi.TimeSource;

/**
 * What an operator sees of the engine: its clock.
 */
public record OperatorContext(TimeSource timeSource) {
}
