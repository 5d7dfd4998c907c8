// Stand-in for the graph engine's execution control model; the engine itself is not in this repository.
package com.veldemex.bloge.core.control;

public record InvocationCallSite(String artifactFingerprint,
                                 String graphPath,
                                 String nodeId,
                                 String operatorRef,
                                 InvocationKind kind) {
}
