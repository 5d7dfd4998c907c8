// Stand-in for the graph engine's control plan model; the engine itself is not in this repository.
package com.veldemex.bloge.execution.control.model;

import com.veldemex.bloge.core.control.InvocationCallSite;
import com.veldemex.bloge.core.control.InvocationKind;

import java.util.Objects;

/**
 * Matches call sites by node id and, when set, by invocation kind.
 */
public record Selector(String nodeId, InvocationKind kind) {
    public Selector {
        Objects.requireNonNull(nodeId, "nodeId");
    }

    public static Selector node(String nodeId) {
        return new Selector(nodeId, null);
    }

    public Selector kind(InvocationKind kind) {
        return new Selector(nodeId, Objects.requireNonNull(kind, "kind"));
    }

    public boolean matches(InvocationCallSite site) {
        return nodeId.equals(site.nodeId()) && (kind == null || kind == site.kind());
    }
}
