// Stand-in for the graph engine's execution control model; the engine itself is not in this repository.
package com.veldemex.bloge.core.control;

import java.util.List;

/**
 * What the engine observed of one operator invocation. Digests are "sha256:" hex; the output
 * digest is null unless the invocation succeeded.
 */
public record InvocationProvenance(InvocationKey key,
                                   InvocationDisposition disposition,
                                   List<String> ruleReferences,
                                   String implementationFingerprint,
                                   InvocationOutcome outcome,
                                   RetryDisposition retryDisposition,
                                   String errorType,
                                   String inputDigest,
                                   String outputDigest) {
    public InvocationProvenance {
        ruleReferences = List.copyOf(ruleReferences);
    }
}
