/*
 * Immutable, normalized record of one graph test execution, shaped so that two runs can be
 * compared with plain equals. The compact constructors replace null collections with empty ones
 * and copy lists. Maps and sets are copied into sorted trees and wrapped as unmodifiable, so the
 * order in which keyed facts were gathered affects neither equality nor string form. Required
 * sub-facts are checked for null, and the nested records split the evidence into identity, result,
 * invocation, control and completeness parts.
 */
package com.veldemex.bloge.test;

import com.veldemex.bloge.core.control.ControlDiagnostic;
import com.veldemex.bloge.core.control.InvocationDisposition;
import com.veldemex.bloge.core.control.InvocationKind;
import com.veldemex.bloge.core.control.InvocationOutcome;
import com.veldemex.bloge.core.control.RetryDisposition;
import com.veldemex.bloge.core.model.NodeStatus;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Normalized evidence from one graph test execution.
 *
 * @param identity execution identity facts
 * @param result deterministic result facts
 * @param invocations invocation facts
 * @param control canonical control evidence
 * @param completeness evidence completeness
 */
public record GraphTestEvidence(
        IdentityFacts identity,
        ResultFacts result,
        List<InvocationFact> invocations,
        ControlFacts control,
        EvidenceCompleteness completeness
) {

    /**
     * Identity, result, control and completeness are required, but invocations may be null and
     * then becomes an empty list; List.copyOf throws NullPointerException on a null invocation
     * element.
     */
    public GraphTestEvidence {
        identity = Objects.requireNonNull(identity, "identity");
        result = Objects.requireNonNull(result, "result");
        invocations = invocations == null ? List.of() : List.copyOf(invocations);
        control = Objects.requireNonNull(control, "control");
        completeness = Objects.requireNonNull(completeness, "completeness");
    }

    /**
     * True only when no completeness gaps were recorded.
     */
    public boolean complete() {
        return completeness.gaps().isEmpty();
    }

    public record IdentityFacts(String graphName, Set<String> artifactFingerprints) {
        public IdentityFacts {
            // A blank name, such as one made only of spaces, is rejected as well as null.
            if (graphName == null || graphName.isBlank()) {
                throw new IllegalArgumentException("graphName must not be blank");
            }
            // Fingerprints are copied into a TreeSet, so they come out sorted, and a null
            // fingerprint throws NullPointerException.
            artifactFingerprints = artifactFingerprints == null
                    ? Set.of()
                    : Collections.unmodifiableSet(new TreeSet<>(artifactFingerprints));
        }
    }

    public record ResultFacts(boolean success,
                              Map<String, NodeStatus> nodeStatuses,
                              List<String> executionEvents,
                              OutputFacts outputs,
                              TerminalFacts terminal) {
        public ResultFacts {
            // Statuses are re-keyed into a TreeMap so their string form lists nodes in id order; a
            // null node id key throws NullPointerException.
            nodeStatuses = nodeStatuses == null
                    ? Map.of()
                    : Collections.unmodifiableMap(new TreeMap<>(nodeStatuses));
            // Event order is kept as given, so it takes part in equality.
            executionEvents = executionEvents == null ? List.of() : List.copyOf(executionEvents);
            outputs = Objects.requireNonNull(outputs, "outputs");
            terminal = Objects.requireNonNull(terminal, "terminal");
        }
    }

    public record OutputFacts(Map<String, String> digests) {
        public OutputFacts {
            // Sorted by output name: for example {b=x, a=y} becomes {a=y, b=x}.
            digests = digests == null
                    ? Map.of()
                    : Collections.unmodifiableMap(new TreeMap<>(digests));
        }
    }

    public record TerminalFacts(List<ErrorFact> errors,
                                List<CompensationFact> compensations) {
        public TerminalFacts {
            // Both lists keep their given order, so the same errors in another order make two
            // TerminalFacts unequal.
            errors = errors == null ? List.of() : List.copyOf(errors);
            compensations = compensations == null ? List.of() : List.copyOf(compensations);
        }
    }

    public record ErrorFact(String nodeId,
                            int attempt,
                            String errorCode,
                            String errorType,
                            String messageDigest) {
    }

    public record CompensationFact(String nodeId,
                                   String operatorRef,
                                   boolean success,
                                   String outputDigest,
                                   String errorType) {
    }

    /**
     * Groups one invocation's facts; the dual runner compares each of the four parts separately.
     */
    public record InvocationFact(InvocationIdentity identity,
                                 InvocationResolutionFact resolution,
                                 InvocationTerminalFact terminal,
                                 InvocationDigestFact digests) {
    }

    public record InvocationIdentity(String artifactFingerprint,
                                     String graphPath,
                                     String nodeId,
                                     String operatorRef,
                                     InvocationKind kind) {
    }

    public record InvocationResolutionFact(int attempt,
                                           long occurrence,
                                           InvocationDisposition disposition,
                                           List<String> ruleReferences,
                                           String implementationFingerprint) {
        /**
         * A null rule list becomes empty, so null and empty compare equal.
         */
        public InvocationResolutionFact {
            ruleReferences = ruleReferences == null ? List.of() : List.copyOf(ruleReferences);
        }
    }

    public record InvocationTerminalFact(InvocationOutcome outcome,
                                         RetryDisposition retryDisposition,
                                         String errorType) {
    }

    public record InvocationDigestFact(String inputDigest, String outputDigest) {
    }

    public record ControlFacts(String fingerprint,
                               Map<String, Long> counters,
                               List<DiagnosticFact> diagnostics) {
        public ControlFacts {
            // Sorted by counter name, like the other maps.
            counters = counters == null
                    ? Map.of()
                    : Collections.unmodifiableMap(new TreeMap<>(counters));
            diagnostics = diagnostics == null ? List.of() : List.copyOf(diagnostics);
        }
    }

    public record DiagnosticFact(String code, String ruleReference) {
        /**
         * Keeps only the code and the rule reference of the diagnostic.
         */
        public static DiagnosticFact from(ControlDiagnostic diagnostic) {
            return new DiagnosticFact(diagnostic.code(), diagnostic.ruleReference());
        }
    }

    public record EvidenceCompleteness(List<String> gaps) {
        public EvidenceCompleteness {
            // Duplicates are dropped and gaps sorted, so [b, a, b] becomes [a, b]; a null gap
            // makes the TreeSet throw NullPointerException.
            gaps = gaps == null ? List.of() : List.copyOf(new TreeSet<>(gaps));
        }
    }
}
