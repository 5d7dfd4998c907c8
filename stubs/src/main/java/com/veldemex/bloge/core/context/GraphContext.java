// Stand-in for the graph engine's run context; the engine itself is not in this repository.
package com.veldemex.bloge.core.context;

/**
 * Context handed to node input functions. The kit creates it and reads nothing from it.
 */
public class GraphContext {
}
