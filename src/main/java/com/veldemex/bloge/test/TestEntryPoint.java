package com.veldemex.bloge.test;

/**
 * Supported development-time test formats.
 */
public enum TestEntryPoint {
    /**
     * Each value has a factory in UnifiedTestEntry; only OPERATOR_CONTRACT builds micro-graphs.
     */
    GRAPH_CONTRACT,
    VISUAL_SIMULATION,
    OPERATOR_CONTRACT
}
