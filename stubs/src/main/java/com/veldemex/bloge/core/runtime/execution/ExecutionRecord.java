// Stand-in for the graph engine's execution record; the engine itself is not in this repository.
package com.veldemex.bloge.core.runtime.execution;

import java.time.Instant;

public record ExecutionRecord(String executionId,
                              String graphName,
                              ExecutionStatus status,
                              Instant createdAt,
                              Instant updatedAt) {
}
