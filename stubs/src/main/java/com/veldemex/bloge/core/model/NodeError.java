// Stand-in for the graph engine's node error; the engine itself is not in this repository.
package com.veldemex.bloge.core.model;

public record NodeError(String nodeId, int attempt, Exception exception) {
}
