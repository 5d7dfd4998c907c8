package com.veldemex.bloge.test;

/**
 * Consumes evidence from one graph test execution.
 *
 * @param <R> consumer result type
 */
@FunctionalInterface
public interface GraphTestEvidenceConsumer<R> {

    /**
     * Consumes immutable graph test evidence.
     *
     * @param evidence evidence
     * @return result
     */
    R consume(GraphTestEvidence evidence);
}
