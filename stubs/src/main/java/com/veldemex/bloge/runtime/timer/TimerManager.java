// Stand-in for the graph engine's timer manager; the engine itself is not in this repository.
package com.veldemex.bloge.runtime.timer;

import com.veldemex.bloge.core.spi.TimeSource;

/**
 * Holds the timer service and clock that the engines schedule node timers on. No graph in this
 * repository asks for a timer.
 */
public record TimerManager(TimerService timerService, TimeSource timeSource) {
}
