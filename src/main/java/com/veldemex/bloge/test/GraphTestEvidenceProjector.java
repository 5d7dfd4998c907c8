/*
 * Turns one graph run's result, execution log, observed invocation provenance and control report
 * into a GraphTestEvidence value in which node outputs, compensation outputs and error messages
 * appear only as SHA-256 digests. project drives the work: it maps invocations first, collecting
 * each call site's artifact fingerprint into a sorted set, then digests outputs and builds error,
 * compensation and control facts. One gaps list is threaded through the helpers and collects
 * everything that could not be observed or canonically encoded. That list becomes the
 * EvidenceCompleteness part of the evidence.
 */
package com.veldemex.bloge.test;

import com.veldemex.bloge.core.control.ControlReport;
import com.veldemex.bloge.core.control.DurableControlException;
import com.veldemex.bloge.core.control.ExecutionControlAuthorizationException;
import com.veldemex.bloge.core.control.InvocationProvenance;
import com.veldemex.bloge.core.effect.EffectAccessDeniedException;
import com.veldemex.bloge.core.effect.EffectBindingException;
import com.veldemex.bloge.core.engine.CompensationResult;
import com.veldemex.bloge.core.engine.GraphResult;
import com.veldemex.bloge.core.exception.DecisionTableViolationException;
import com.veldemex.bloge.core.exception.InvocationDeniedException;
import com.veldemex.bloge.core.model.NodeError;
import com.veldemex.bloge.execution.control.codec.CanonicalValues;
import com.veldemex.bloge.execution.control.runtime.ControlPlanException;
import com.veldemex.bloge.test.GraphTestEvidence.CompensationFact;
import com.veldemex.bloge.test.GraphTestEvidence.ControlFacts;
import com.veldemex.bloge.test.GraphTestEvidence.DiagnosticFact;
import com.veldemex.bloge.test.GraphTestEvidence.ErrorFact;
import com.veldemex.bloge.test.GraphTestEvidence.EvidenceCompleteness;
import com.veldemex.bloge.test.GraphTestEvidence.IdentityFacts;
import com.veldemex.bloge.test.GraphTestEvidence.InvocationDigestFact;
import com.veldemex.bloge.test.GraphTestEvidence.InvocationFact;
import com.veldemex.bloge.test.GraphTestEvidence.InvocationIdentity;
import com.veldemex.bloge.test.GraphTestEvidence.InvocationResolutionFact;
import com.veldemex.bloge.test.GraphTestEvidence.InvocationTerminalFact;
import com.veldemex.bloge.test.GraphTestEvidence.OutputFacts;
import com.veldemex.bloge.test.GraphTestEvidence.ResultFacts;
import com.veldemex.bloge.test.GraphTestEvidence.TerminalFacts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
final class GraphTestEvidenceProjector {
  private GraphTestEvidenceProjector() {}

  static GraphTestEvidence project(
      String graphName,
      GraphResult result,
      List<String> executionLog,
      List<InvocationProvenance> invocations,
      ControlReport controlReport) {
    List<String> gaps = new ArrayList<>();
    // A TreeSet drops duplicates and sorts, so a hundred invocations from one artifact yield one
    // entry, in an order independent of invocation order.
    Set<String> artifacts = new TreeSet<>();
    // toList is terminal, so every invocation has been mapped and the artifact set filled as a
    // side effect before the emptiness check below.
    List<InvocationFact> invocationFacts =
        invocations.stream().map(invocation -> invocationFact(invocation, artifacts)).toList();
    // The set is empty only when no invocation was observed at all.
    if (artifacts.isEmpty()) gaps.add("ARTIFACT_FINGERPRINT_UNOBSERVED");
    // LinkedHashMap keeps the iteration order of the result map.
    Map<String, String> outputDigests = new LinkedHashMap<>();
    result
        .results()
        .getResults()
        .forEach(
            (nodeId, output) ->
                outputDigests.put(nodeId, digestValue(output, "NODE_OUTPUT:" + nodeId, gaps)));
    List<ErrorFact> errors = result.errors().stream().map(GraphTestEvidenceProjector::errorFact).toList();
    List<CompensationFact> compensations =
        result.compensationResults().stream().map(compensation -> compensationFact(compensation, gaps)).toList();
    ControlFacts control =
        new ControlFacts(
            controlReport.controlFingerprint(),
            controlReport.counters(),
            controlReport.diagnostics().stream().map(DiagnosticFact::from).toList());
    // The kernel supplies this diagnostic for suspended runs; copying it into gaps marks the
    // evidence as incomplete because the counters are not final.
    if (controlReport.diagnostics().stream().anyMatch(d -> "CONTROL_REPORT_PENDING".equals(d.code())))
      gaps.add("CONTROL_REPORT_PENDING");
    return new GraphTestEvidence(
        new IdentityFacts(graphName, artifacts),
        new ResultFacts(
            result.isSuccess(),
            result.statusMap(),
            executionLog,
            new OutputFacts(outputDigests),
            new TerminalFacts(errors, compensations)),
        invocationFacts,
        control,
        new EvidenceCompleteness(gaps));
  }

  /**
   * Adds the call site's artifact fingerprint to the shared set, then regroups key, call site and
   * event fields into identity, resolution, terminal and digest facts. The input and output
   * digests are taken from the event as they are, not recomputed.
   */
  private static InvocationFact invocationFact(
      InvocationProvenance event, Set<String> artifacts) {
    var key = event.key();
    var site = key.callSite();
    artifacts.add(site.artifactFingerprint());
    return new InvocationFact(
        new InvocationIdentity(
            site.artifactFingerprint(),
            site.graphPath(),
            site.nodeId(),
            site.operatorRef(),
            site.kind()),
        new InvocationResolutionFact(
            key.attempt(),
            key.occurrence(),
            event.disposition(),
            event.ruleReferences(),
            event.implementationFingerprint()),
        new InvocationTerminalFact(
            event.outcome(), event.retryDisposition(), event.errorType()),
        new InvocationDigestFact(event.inputDigest(), event.outputDigest()));
  }

  /**
   * The exception message is kept only as a digest; a null message is hashed as the placeholder in
   * digestText.
   */
  private static ErrorFact errorFact(NodeError error) {
    return new ErrorFact(
        error.nodeId(),
        error.attempt(),
        errorCode(error.exception()),
        error.exception().getClass().getName(),
        digestText(error.exception().getMessage()));
  }

  /**
   * The pattern switch takes the first matching case in order: exceptions of the listed types
   * report their own code(). Any other exception uses its fully qualified class name as the code.
   */
  private static String errorCode(Exception exception) {
    return switch (exception) {
      case ExecutionControlAuthorizationException coded -> coded.code();
      case DurableControlException coded -> coded.code();
      case InvocationDeniedException coded -> coded.code();
      case DecisionTableViolationException coded -> coded.code();
      case EffectAccessDeniedException coded -> coded.code();
      case EffectBindingException coded -> coded.code();
      case ControlPlanException coded -> coded.code();
      default -> exception.getClass().getName();
    };
  }

  /**
   * A successful compensation gets an output digest and a failed one gets null. The error class
   * name is present only when the result carries an error.
   */
  private static CompensationFact compensationFact(
      CompensationResult result, List<String> gaps) {
    return new CompensationFact(
        result.nodeId(),
        result.operatorRef(),
        result.isSuccess(),
        result.isSuccess()
            ? digestValue(result.output(), "COMPENSATION_OUTPUT:" + result.nodeId(), gaps)
            : null,
        result.error() == null ? null : result.error().getClass().getName());
  }

  /**
   * Hashes the canonical encoding of the value. An IllegalArgumentException from the encoder is
   * treated as an unsupported type: a gap such as OPAQUE_NODE_OUTPUT:n1:com.acme.Foo is recorded.
   * The returned digest is of opaque:com.acme.Foo, so all opaque values of one type share a
   * digest.
   */
  private static String digestValue(Object value, String location, List<String> gaps) {
    try {
      return digestText(CanonicalValues.encode(value));
    } catch (IllegalArgumentException unsupported) {
      String type = value == null ? "null" : value.getClass().getName();
      gaps.add("OPAQUE_" + location + ":" + type);
      return digestText("opaque:" + type);
    }
  }

  /**
   * Null is hashed as the text <null>, so null and that literal string give the same digest. The
   * result is sha256: followed by 64 lowercase hex characters for the 32-byte hash.
   */
  private static String digestText(String value) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] input = (value == null ? "<null>" : value).getBytes(StandardCharsets.UTF_8);
      return "sha256:" + HexFormat.of().formatHex(digest.digest(input));
    } catch (NoSuchAlgorithmException impossible) {
      // Every Java platform must support SHA-256, so this branch is not expected to run.
      throw new IllegalStateException("SHA-256 is required by the Java platform", impossible);
    }
  }
}
