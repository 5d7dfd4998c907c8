package com.veldemex.bloge.test.snapshot;

/** Determines how strictly two captured output trees are compared. */
public enum SnapshotComparisonMode {
    /** Compares values numerically and disregards container classes. */
    SEMANTIC,
    /** Additionally requires matching host Java types and rejects cyclic values. */
    HOST_STRICT
}
