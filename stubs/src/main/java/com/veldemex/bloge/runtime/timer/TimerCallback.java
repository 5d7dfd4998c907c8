// Stand-in for the graph engine's timer callback; the engine itself is not in this repository.
package com.veldemex.bloge.runtime.timer;

import com.veldemex.bloge.core.checkpoint.TimerSpec;

@FunctionalInterface
public interface TimerCallback {
    void onTimerFired(TimerSpec timer);
}
