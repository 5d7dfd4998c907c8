// Stand-in for the graph engine's timer model; the engine itself is not in this repository.
package com.veldemex.bloge.core.checkpoint;

import java.time.Duration;
import java.time.Instant;

public record TimerSpec(String timerId,
                        String executionId,
                        String nodeId,
                        TimerType type,
                        Duration delay,
                        String cronExpression,
                        Instant deadline,
                        Instant scheduledFireAt,
                        String fireSignalKey,
                        Object firePayload,
                        Instant createdAt,
                        TimerStatus status) {
}
