/*
 * Keeps scheduled timers in memory and fires them only when the ManualTimeSource reports an
 * advance, so firing runs on the thread that advances time. Two indexes share one monitor.
 * timersById holds the live timer for each id, and timersByFireTime groups the same timers by
 * scheduled instant for range lookup. Every mutation updates both indexes together. On an advance,
 * all timers due at or before the new instant are drained, each one still current is removed and
 * handed to the callback, and CRON timers are then rescheduled through scheduleTimer.
 */
package com.veldemex.bloge.test;

import com.veldemex.bloge.core.checkpoint.TimerSpec;
import com.veldemex.bloge.core.checkpoint.TimerStatus;
import com.veldemex.bloge.core.checkpoint.TimerType;
import com.veldemex.bloge.runtime.timer.CronExpression;
import com.veldemex.bloge.runtime.timer.TimerCallback;
import com.veldemex.bloge.runtime.timer.TimerService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deterministic timer service for testing. ManualTimeSource.advance() triggers timer firing
 * synchronously in the advance call stack, eliminating race conditions.
 */
public final class DeterministicTimerService implements TimerService {

    private static final Logger logger = Logger.getLogger(
            DeterministicTimerService.class.getName());

    /**
     * Guards both timer maps together so they never disagree; the callback field is kept outside
     * this lock.
     */
    private final Object monitor = new Object();
    private final ManualTimeSource timeSource;
    /**
     * Buckets are kept in ascending instant order, so a due batch is gathered earliest first and,
     * within one instant, in scheduling order.
     */
    private final TreeMap<Instant, List<TimerSpec>> timersByFireTime = new TreeMap<>();
    /**
     * Holds one timer per id; a timer counts as pending only while it is the value stored here.
     */
    private final Map<String, TimerSpec> timersById = new LinkedHashMap<>();
    private volatile TimerCallback callback;

    public DeterministicTimerService(ManualTimeSource timeSource) {
        this.timeSource = Objects.requireNonNull(timeSource, "timeSource");
        // Registers the listener at construction, so every later advance drives onTimeAdvanced.
        timeSource.onAdvance(this::onTimeAdvanced);
    }

    @Override
    public void scheduleTimer(TimerSpec timer) {
        Objects.requireNonNull(timer, "timer");
        synchronized (monitor) {
            // Scheduling an existing id replaces it: scheduling id a at 10s and again at 20s
            // leaves a only in the 20s bucket, because the old spec is pulled from its bucket
            // before the new one is added.
            TimerSpec previous = timersById.put(timer.timerId(), timer);
            if (previous != null) {
                removeFromSortedMap(previous);
            }
            timersByFireTime.computeIfAbsent(timer.scheduledFireAt(),
                    instant -> new ArrayList<>())
                    .add(timer);
        }
    }

    @Override
    public void cancelTimer(String timerId) {
        synchronized (monitor) {
            TimerSpec removed = timersById.remove(timerId);
            if (removed != null) {
                removeFromSortedMap(removed);
            }
        }
    }

    @Override
    public void cancelAllTimers(String executionId) {
        synchronized (monitor) {
            // Matches are collected into a list first so timersById is not modified while its
            // values are being streamed.
            List<TimerSpec> toRemove = timersById.values().stream()
                    .filter(t -> t.executionId().equals(executionId))
                    .toList();
            for (TimerSpec t : toRemove) {
                timersById.remove(t.timerId());
                removeFromSortedMap(t);
            }
        }
    }

    @Override
    public List<TimerSpec> loadActiveTimers(String executionId) {
        synchronized (monitor) {
            // Matches come back in the order their ids were first inserted, since LinkedHashMap
            // keeps an id's position even when its value is replaced.
            return timersById.values().stream()
                    .filter(t -> t.executionId().equals(executionId))
                    .toList();
        }
    }

    @Override
    public void setTimerCallback(TimerCallback callback) {
        this.callback = callback;
    }

    /**
     * Counts timers not yet fired or cancelled; a firing CRON timer leaves the count while its
     * callback runs and returns once rescheduled.
     */
    public int pendingTimerCount() {
        synchronized (monitor) {
            return timersById.size();
        }
    }

    private void onTimeAdvanced(Instant newTime) {
        List<TimerSpec> toFire = new ArrayList<>();
        synchronized (monitor) {
            NavigableMap<Instant, List<TimerSpec>> headMap =
                    timersByFireTime.headMap(newTime, true);
            for (List<TimerSpec> bucket : headMap.values()) {
                toFire.addAll(bucket);
            }
            headMap.clear();
        }
        // The monitor is released around each callback, so a callback can schedule or cancel
        // timers. The batch was fixed above, so a rescheduled CRON timer that is already due waits
        // for the next advance. A batch timer that an earlier callback cancelled or replaced no
        // longer stands in timersById and is skipped.
        for (TimerSpec timer : toFire) {
            synchronized (monitor) {
                // Uses reference comparison, so a replacement spec with equal field values still
                // counts as different from the drained one.
                if (timersById.get(timer.timerId()) != timer) {
                    continue;
                }
                // The id is removed before firing, so a callback that cancels this same timer
                // finds nothing to cancel.
                timersById.remove(timer.timerId());
            }
            fireTimer(timer);
        }
    }

    private void fireTimer(TimerSpec timer) {
        // Reads the volatile field once so the null check and the call use the same callback.
        TimerCallback cb = this.callback;
        if (cb != null) {
            try {
                cb.onTimerFired(timer);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Timer callback failed for: "
                        + timer.timerId(), e);
            }
        }
        // CRON timer rescheduling
        if (timer.type() == TimerType.CRON && timer.cronExpression() != null) {
            try {
                CronExpression cron = CronExpression.parse(timer.cronExpression());
                // The next slot is measured from the time source's current instant, not from the
                // slot that just fired, so slots passed over by one long advance do not each fire.
                Instant nextFire = cron.nextFireTime(timeSource.now());
                if (nextFire != null) {
                    // Copies every field except the fire instant and marks the copy ACTIVE.
                    TimerSpec next = new TimerSpec(
                            timer.timerId(),
                            timer.executionId(),
                            timer.nodeId(),
                            timer.type(),
                            timer.delay(),
                            timer.cronExpression(),
                            timer.deadline(),
                            nextFire,
                            timer.fireSignalKey(),
                            timer.firePayload(),
                            timer.createdAt(),
                            TimerStatus.ACTIVE);
                    // Called without the monitor held, because scheduleTimer takes it itself; if a
                    // callback already scheduled this id, the CRON copy replaces that timer.
                    scheduleTimer(next);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to reschedule CRON timer: "
                        + timer.timerId(), e);
            }
        }
    }

    private void removeFromSortedMap(TimerSpec timer) {
        // Finds the bucket by the spec's own instant and removes entries by id, so it must receive
        // the spec that was actually indexed; empty buckets are dropped so the tree never holds
        // empty lists.
        List<TimerSpec> bucket = timersByFireTime.get(timer.scheduledFireAt());
        if (bucket != null) {
            bucket.removeIf(t -> t.timerId().equals(timer.timerId()));
            if (bucket.isEmpty()) {
                timersByFireTime.remove(timer.scheduledFireAt());
            }
        }
    }
}
