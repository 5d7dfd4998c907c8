package com.veldemex.bloge.test;

import com.veldemex.bloge.core.control.ControlReport;
import com.veldemex.bloge.core.control.InvocationProvenance;
import com.veldemex.bloge.core.engine.GraphResult;

import java.util.List;
import java.util.Objects;

public record GraphTestRun(
    GraphResult result,
    List<String> executionLog,
    List<InvocationProvenance> invocations,
    ControlReport controlReport,
    GraphTestEvidence evidence) {
  public GraphTestRun {
    result = Objects.requireNonNull(result, "result");
    // Null lists become empty. Copying stops later appends to the kernel's lists from changing
    // this run, and List.copyOf rejects null elements.
    executionLog = executionLog == null ? List.of() : List.copyOf(executionLog);
    invocations = invocations == null ? List.of() : List.copyOf(invocations);
    controlReport = Objects.requireNonNull(controlReport, "controlReport");
    evidence = Objects.requireNonNull(evidence, "evidence");
  }

  /**
   * Provides the redaction boundary for test assertions. The public evidence
   * view intentionally does not expose live inputs, outputs, rule ASTs, or
   * matched operator bindings.
   */
  public <R> R consumeEvidence(GraphTestEvidenceConsumer<R> consumer) {
    // A null consumer throws before any evidence is handed out.
    return Objects.requireNonNull(consumer, "consumer").consume(evidence);
  }
}
