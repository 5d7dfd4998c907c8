/*
 * Checks the deterministic timer service that a TestGraphEngine exposes: timers fire only when
 * engine.advanceTime moves the manual clock. Each test installs a callback that appends to fired,
 * schedules TimerSpecs due at ManualTimeSource.EPOCH plus some seconds, then advances time and
 * checks what fired and what is still active. The field timers is the engine's own service, so
 * advancing the engine's clock is what drives it. The cases cover cancelling one timer or a whole
 * execution, cron rescheduling, ties on the same instant, replacing an id, callbacks that change
 * the current batch, and callbacks that throw.
 */
package com.veldemex.bloge.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldemex.bloge.core.checkpoint.TimerSpec;
import com.veldemex.bloge.core.checkpoint.TimerStatus;
import com.veldemex.bloge.core.checkpoint.TimerType;
import com.veldemex.bloge.core.spi.DefaultOperatorRegistry;
import com.veldemex.bloge.runtime.timer.CronExpression;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeterministicTimerServiceTest {
    private final TestGraphEngine engine = TestGraphEngine.create(new DefaultOperatorRegistry());
    /**
     * This is the engine's service rather than a separate one, so engine.advanceTime is what makes
     * its timers fire.
     */
    private final DeterministicTimerService timers = engine.timerService();
    /**
     * Each callback appends here, so the list holds the firing order across several advances
     * within one test.
     */
    private final List<String> fired = new ArrayList<>();

    private static TimerSpec timer(String id, String executionId, long seconds) {
        return timer(id, executionId, seconds, TimerType.DELAY, null);
    }

    /**
     * The delay and the due instant both come from seconds, so they agree: with seconds 10 the
     * delay is 10s and the timer is due at EPOCH plus 10s. The due instant is measured from EPOCH
     * and not from the current clock, which matters once time has already moved.
     */
    private static TimerSpec timer(String id, String executionId, long seconds, TimerType type, String cron) {
        return new TimerSpec(id, executionId, "node", type, Duration.ofSeconds(seconds), cron, null,
                ManualTimeSource.EPOCH.plusSeconds(seconds), "signal", null, ManualTimeSource.EPOCH,
                TimerStatus.ACTIVE);
    }

    @Test
    void advancingTimeFiresDueTimersInOrderOncePerExecution() {
        timers.setTimerCallback(timer -> fired.add(timer.timerId()));
        timers.scheduleTimer(timer("late", "run-1", 20));
        timers.scheduleTimer(timer("early", "run-1", 10));
        timers.scheduleTimer(timer("cancelled", "run-1", 15));
        timers.scheduleTimer(timer("other", "run-2", 5));
        timers.scheduleTimer(timer("also-other", "run-2", 6));

        // One timer is removed by its id; the next line removes every timer of run-2 at once, so
        // "other" and "also-other" never fire.
        timers.cancelTimer("cancelled");
        timers.cancelAllTimers("run-2");
        // Active timers come back in the order they were scheduled, not sorted by due time: late
        // (20s) comes before early (10s).
        assertEquals(List.of("late", "early"),
                timers.loadActiveTimers("run-1").stream().map(TimerSpec::timerId).toList());
        assertEquals(List.of(), timers.loadActiveTimers("run-2"));

        // After 10s only early (10s) is due. Late (20s) is not yet due, and cancelled (15s) never
        // fires.
        engine.advanceTime(Duration.ofSeconds(10));
        assertEquals(List.of("early"), fired);
        // The clock is now at 70s, so late fires. The cancelled timers still do not fire, and no
        // timer remains pending.
        engine.advanceTime(Duration.ofSeconds(60));
        assertEquals(List.of("early", "late"), fired);
        assertEquals(0, timers.pendingTimerCount());
    }

    @Test
    void cronTimerIsRescheduledFromTheClockAfterItFires() {
        timers.setTimerCallback(timer -> fired.add(timer.timerId() + "@" + timer.scheduledFireAt()));
        timers.scheduleTimer(timer("tick", "run-3", 300, TimerType.CRON, "*/5 * * * *"));

        engine.advanceTime(Duration.ofMinutes(5));

        assertEquals(List.of("tick@2025-01-01T00:05:00Z"), fired);
        assertEquals(List.of(Instant.parse("2025-01-01T00:10:00Z")),
                timers.loadActiveTimers("run-3").stream().map(TimerSpec::scheduledFireAt).toList());
        // nextFireTime is strictly after its argument: from the top of an hour, "0 * * * *" gives
        // the next hour, not the same instant.
        assertEquals(Instant.parse("2025-01-01T01:00:00Z"),
                CronExpression.parse("0 * * * *").nextFireTime(Instant.parse("2025-01-01T00:00:00Z")));
        assertThrows(IllegalArgumentException.class, () -> CronExpression.parse("not a cron"));
    }

    @Test
    void sameInstantTimersFireInSchedulingOrder() {
        timers.setTimerCallback(timer -> fired.add(timer.timerId()));
        timers.scheduleTimer(timer("second-id-first", "run", 10));
        // Both timers are due at 10s. They fire in the order they were scheduled, even though this
        // id sorts first alphabetically.
        timers.scheduleTimer(timer("a-first-id-second", "run", 10));

        engine.advanceTime(Duration.ofSeconds(10));

        assertEquals(List.of("second-id-first", "a-first-id-second"), fired);
    }

    @Test
    void reschedulingAnIdReplacesTheOldTimer() {
        timers.setTimerCallback(timer -> fired.add(timer.timerId() + "@" + timer.delay().toSeconds()));
        timers.scheduleTimer(timer("x", "run", 10));
        // Scheduling the same id again replaces the 10s timer with a 30s one.
        timers.scheduleTimer(timer("x", "run", 30));

        // At 10s nothing fires, which shows the first timer is gone and not merely joined by a
        // second one.
        engine.advanceTime(Duration.ofSeconds(10));
        assertEquals(List.of(), fired);
        engine.advanceTime(Duration.ofSeconds(20));

        assertEquals(List.of("x@30"), fired);
    }

    @Test
    void earlierCallbackInABatchCanCancelOrRescheduleALaterDueTimer() {
        timers.setTimerCallback(timer -> {
            fired.add(timer.timerId());
            if (timer.timerId().equals("first")) {
                timers.cancelTimer("cancelled");
                // Because the helper measures from EPOCH, this reschedules "moved" to EPOCH plus
                // 60s, after the batch that is firing now.
                timers.scheduleTimer(timer("moved", "run", 60));
            }
        });
        timers.scheduleTimer(timer("first", "run", 1));
        timers.scheduleTimer(timer("cancelled", "run", 2));
        timers.scheduleTimer(timer("moved", "run", 3));

        // All three timers are due within this single advance. The first callback's cancel and
        // reschedule still take effect for the later two.
        engine.advanceTime(Duration.ofSeconds(3));
        assertEquals(List.of("first"), fired);
        assertEquals(List.of("moved"), timers.loadActiveTimers("run").stream().map(TimerSpec::timerId).toList());
        // The clock reaches EPOCH plus 63s, past the new 60s due time, so "moved" fires once.
        engine.advanceTime(Duration.ofSeconds(60));

        assertEquals(List.of("first", "moved"), fired);
    }

    @Test
    void throwingCallbackDoesNotStopLaterTimers() {
        timers.setTimerCallback(timer -> {
            fired.add(timer.timerId());
            if (timer.timerId().equals("first")) {
                // The exception must not leave advanceTime, or this test would fail before its
                // assertion runs.
                throw new IllegalStateException("callback failed");
            }
        });
        timers.scheduleTimer(timer("first", "run", 1));
        timers.scheduleTimer(timer("second", "run", 2));

        engine.advanceTime(Duration.ofSeconds(2));

        assertEquals(List.of("first", "second"), fired);
    }
}
