// Stand-in for the graph engine's timer model; the engine itself is not in this repository.
package com.veldemex.bloge.core.checkpoint;

public enum TimerType {
    DELAY,
    CRON,
    DEADLINE
}
