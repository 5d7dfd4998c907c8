package com.veldemex.bloge.test;

import java.util.Objects;

/**
 * Execution target for one fixture conversion. Operator contract targets may identify a micro-graph
 * path but always contain invocation selectors, never local design graphs.
 * The constructor validates the target field combination when the record is created.
 * <p>Example input: {@code graphName=orderGraph,nodeId=n1,operatorRef=op.v1}</p>
 * <p>Example output: {@code FixtureTarget[entryPoint=OPERATOR_CONTRACT, graphName=orderGraph, nodeId=n1, operatorRef=op.v1]}</p>
 *
 * @param entryPoint target entry point
 * @param graphName probe graph name
 * @param nodeId probe node identifier
 * @param operatorRef operator reference for operator-contract tests
 */
public record FixtureTarget(TestEntryPoint entryPoint,
                            String graphName,
                            String nodeId,
                            String operatorRef) {

    /**
     * graphName must be non-blank, including not null. OPERATOR_CONTRACT needs both nodeId and
     * operatorRef. Every other entry point must have neither.
     */
    public FixtureTarget {
        entryPoint = Objects.requireNonNull(entryPoint, "entryPoint");
        if (graphName != null && !graphName.isBlank()) {
            // Normalizing first makes blank and null equivalent. A nodeId of "  " is stored as
            // null and counts as absent in the checks below.
            nodeId = normalize(nodeId);
            operatorRef = normalize(operatorRef);
            if (entryPoint == TestEntryPoint.OPERATOR_CONTRACT
                    && (nodeId == null || operatorRef == null)) {
                throw new IllegalArgumentException(
                        "operator contract targets require nodeId and operatorRef");
            }
            if (entryPoint != TestEntryPoint.OPERATOR_CONTRACT
                    && (nodeId != null || operatorRef != null)) {
                throw new IllegalArgumentException(
                        "graph and visual targets must not declare an operator micro-graph target");
            }
        } else {
            throw new IllegalArgumentException("graphName must not be blank");
        }
    }

    private static String normalize(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
