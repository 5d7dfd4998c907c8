/*
 * Compares the evidence of two graph test runs group by group and collects every mismatch into a
 * DualRunReport rather than stopping at the first one. run obtains both runs from suppliers,
 * baseline first, and passes them to compare, which in turn calls compareEvidence. Each check
 * applies Objects.equals to the two values and records a Difference tagged with a fixed code plus
 * the String.valueOf form of both sides. Invocation checks first project each invocation list onto
 * one aspect, so the order and count of invocations also matter.
 */
package com.veldemex.bloge.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Compares baseline and candidate runs at the evidence surface required for broader
 * dual-run equivalence testing.
 */
public final class GraphTestDualRunner {

    /**
     * Only static methods are offered, so no instances are created.
     */
    private GraphTestDualRunner() {}

    /**
     * Executes and compares two runs.
     *
     * @param baseline baseline run supplier
     * @param candidate candidate run supplier
     * @return comparison report
     */
    public static DualRunReport run(Supplier<GraphTestRun> baseline,
                                    Supplier<GraphTestRun> candidate) {
        GraphTestRun baselineRun = Objects.requireNonNull(baseline, "baseline").get();
        // The baseline supplier runs to completion before the candidate supplier is invoked.
        GraphTestRun candidateRun = Objects.requireNonNull(candidate, "candidate").get();
        return compare(baselineRun, candidateRun);
    }

    /**
     * Compares two completed runs.
     *
     * @param baseline baseline run
     * @param candidate candidate run
     * @return comparison report
     */
    public static DualRunReport compare(GraphTestRun baseline, GraphTestRun candidate) {
        Objects.requireNonNull(baseline, "baseline");
        Objects.requireNonNull(candidate, "candidate");
        return compareEvidence(baseline.evidence(), candidate.evidence());
    }

    public static DualRunReport compareEvidence(GraphTestEvidence baseline,
                                                GraphTestEvidence candidate) {
        GraphTestEvidence left = Objects.requireNonNull(baseline, "baseline");
        GraphTestEvidence right = Objects.requireNonNull(candidate, "candidate");
        List<DualRunReport.Difference> out = new ArrayList<>();
        // Differences are appended in this fixed order of codes, so the report is stable for the
        // same pair of runs; runs that differ only in success yield a single GRAPH_RESULT_STATUS
        // entry with values true and false.
        compare(out, "GRAPH_NAME", left.identity().graphName(), right.identity().graphName());
        compare(out, "ARTIFACT_FINGERPRINT",
                left.identity().artifactFingerprints(), right.identity().artifactFingerprints());
        compare(out, "GRAPH_RESULT_STATUS", left.result().success(), right.result().success());
        compare(out, "NODE_STATUS", left.result().nodeStatuses(), right.result().nodeStatuses());
        // Events are compared as an ordered list, so the same events in another order count as a
        // difference.
        compare(out, "EXECUTION_ORDER",
                left.result().executionEvents(), right.result().executionEvents());
        // Projections are compared position by position; one extra invocation on either side makes
        // every projection differ, because the projected lists differ in length.
        compareProjection(out, "INVOCATION_IDENTITY", left, right,
                GraphTestEvidence.InvocationFact::identity);
        // Both values are primitives, so List.of receives boxed values that are never null.
        compareProjection(out, "INVOCATION_ATTEMPT", left, right,
                fact -> List.of(
                        fact.resolution().attempt(),
                        fact.resolution().occurrence()));
        // Arrays.asList keeps null elements, so a null disposition or implementation fingerprint
        // compares as null.
        compareProjection(out, "INVOCATION_DISPOSITION", left, right,
                fact -> Arrays.asList(
                        fact.resolution().disposition(),
                        fact.resolution().ruleReferences(),
                        fact.resolution().implementationFingerprint()));
        compareProjection(out, "INVOCATION_DIGEST", left, right,
                GraphTestEvidence.InvocationFact::digests);
        // Compares each invocation's outcome, retry disposition and error type together as one
        // record.
        compareProjection(out, "RETRY_OUTCOME", left, right,
                GraphTestEvidence.InvocationFact::terminal);
        compare(out, "OUTPUT_DIGEST",
                left.result().outputs().digests(), right.result().outputs().digests());
        compare(out, "GRAPH_ERROR_CODE",
                left.result().terminal().errors(), right.result().terminal().errors());
        compare(out, "COMPENSATION",
                left.result().terminal().compensations(),
                right.result().terminal().compensations());
        // Counter maps compare by key and value, regardless of key order.
        compare(out, "CONTROL_CONSUMPTION", left.control().counters(), right.control().counters());
        compare(out, "CONTROL_DIAGNOSTIC",
                left.control().diagnostics(), right.control().diagnostics());
        // Gaps are already sorted and deduplicated by EvidenceCompleteness, so repeated gaps, or
        // gaps reported in another order, do not produce a difference.
        compare(out, "EVIDENCE_COMPLETENESS",
                left.completeness().gaps(), right.completeness().gaps());
        // The report keeps both evidences and takes its own copy of the difference list.
        return new DualRunReport(left, right, out);
    }

    private static <T> void compareProjection(List<DualRunReport.Difference> out,
                                              String code,
                                              GraphTestEvidence baseline,
                                              GraphTestEvidence candidate,
                                              Function<GraphTestEvidence.InvocationFact, T>
                                                      projection) {
        // Mapping keeps invocation order, so swapped invocations differ even when their contents
        // match.
        List<T> left = baseline.invocations().stream().map(projection).toList();
        List<T> right = candidate.invocations().stream().map(projection).toList();
        compare(out, code, left, right);
    }

    private static void compare(List<DualRunReport.Difference> out,
                                String code,
                                Object baseline,
                                Object candidate) {
        // Objects.equals treats two nulls as equal, and String.valueOf renders a null side as the
        // text null in the report.
        if (!Objects.equals(baseline, candidate)) {
            out.add(new DualRunReport.Difference(code, String.valueOf(baseline),
                    String.valueOf(candidate)));
        }
    }
}
