// Stand-in for the graph engine's timer service contract; the engine itself is not in this repository.
package com.veldemex.bloge.runtime.timer;

import com.veldemex.bloge.core.checkpoint.TimerSpec;

import java.util.List;

public interface TimerService {
    void scheduleTimer(TimerSpec timer);

    void cancelTimer(String timerId);

    void cancelAllTimers(String executionId);

    List<TimerSpec> loadActiveTimers(String executionId);

    void setTimerCallback(TimerCallback callback);
}
