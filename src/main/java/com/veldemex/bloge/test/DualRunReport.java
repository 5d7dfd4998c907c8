package com.veldemex.bloge.test;

import java.util.List;
import java.util.Objects;

/**
 * Result of comparing a baseline with a candidate graph run.
 *
 * @param baseline baseline run
 * @param candidate candidate run
 * @param differences observable differences
 */
public record DualRunReport(
        GraphTestEvidence baseline,
        GraphTestEvidence candidate,
        List<Difference> differences
) {

    public DualRunReport {
        baseline = Objects.requireNonNull(baseline, "baseline");
        candidate = Objects.requireNonNull(candidate, "candidate");
        // A null list means no differences. The copy is immutable, so equivalent() cannot change
        // after construction.
        differences = differences == null ? List.of() : List.copyOf(differences);
    }

    /**
     * Checks whether the two runs have no observable differences.
     *
     * @return true when equivalent
     */
    public boolean equivalent() {
        return differences.isEmpty();
    }

    /**
     * Throws when the runs differ.
     */
    public void requireEquivalent() {
        if (!equivalent()) {
            // The message lists every difference through the records' toString.
            throw new AssertionError("Dual-run mismatch: " + differences);
        }
    }

    /**
     * One observable difference.
     *
     * @param code difference code
     * @param baseline baseline value
     * @param candidate candidate value
     */
    public record Difference(String code, String baseline, String candidate) {
        public Difference {
            // The code names the comparison that differed. Baseline and candidate are rendered
            // text and may be anything, including "null".
            if (code == null || code.isBlank()) {
                throw new IllegalArgumentException("code must not be blank");
            }
        }
    }
}
