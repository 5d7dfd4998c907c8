// Stand-in for the graph engine's interceptor contract; the engine itself is not in this repository.
package com.veldemex.bloge.core.spi;

import java.util.concurrent.Callable;

/**
 * Wraps each operator invocation; {@code proceed} runs the next interceptor or the operator.
 */
@FunctionalInterface
public interface ExecutionInterceptor {
    Object intercept(String nodeId, Object input, Callable<Object> proceed) throws Exception;
}
