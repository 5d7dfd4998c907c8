/*
 * A manual clock for tests whose time moves only when advance is called. Threads that call sleep
 * register a wake-up instant and block on a latch. A later advance moves the clock forward,
 * removes every sleeper whose wake-up instant has been reached, runs the registered advance
 * callbacks with the new time, and only then releases those sleepers. awaitPendingSleepers lets a
 * test block until enough threads are asleep, so it does not advance the clock too early. The
 * sleeper list and the current time are guarded by the instance monitor, and every change to the
 * list calls notifyAll to wake that waiting loop.
 */
package com.veldemex.bloge.test;

import com.veldemex.bloge.core.spi.TimeSource;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Manual clock for deterministic time-sensitive contract tests. The baseline instant is fixed so tests can safely
 * depend on the default start time and later advance relative to it.
 */
public final class ManualTimeSource implements TimeSource {

    /**
     * The qualified name permits this forward reference, and because EPOCH_STRING is a constant
     * variable its value is inlined, so the parse never sees null.
     */
    public static final Instant EPOCH = Instant.parse(ManualTimeSource.EPOCH_STRING);
    private static final String EPOCH_STRING = "2025-01-01T00:00:00Z";

    /**
     * Copy-on-write lets advance iterate the callbacks outside the lock while other threads
     * register new ones.
     */
    private final List<Consumer<Instant>> advanceCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this; read and changed only inside synchronized blocks.
     */
    private final List<Sleeper> sleepers = new ArrayList<>();

    private Instant currentTime = EPOCH;

    @Override
    public synchronized Instant now() {
        return currentTime;
    }

    @Override
    public void sleep(Duration duration) throws InterruptedException {
        Objects.requireNonNull(duration, "duration");

        Sleeper sleeper;
        CountDownLatch latch;
        synchronized (this) {
            Instant wakeUp = currentTime.plus(duration);
            // A zero or negative duration gives a wake-up that is not after now, so the call
            // returns at once without registering or blocking.
            if (!wakeUp.isAfter(currentTime)) {
                return;
            }
            latch = new CountDownLatch(1);
            sleeper = new Sleeper(wakeUp, latch);
            sleepers.add(sleeper);
            // Wakes any awaitPendingSleepers loop so it can recount.
            notifyAll();
        }

        try {
            // Blocks outside the monitor so advance can take the lock and count this latch down.
            latch.await();
        } catch (InterruptedException exception) {
            synchronized (this) {
                // An interrupted sleeper leaves the list so it is no longer counted as pending.
                sleepers.remove(sleeper);
                notifyAll();
            }
            throw exception;
        }
    }

    public void advance(Duration duration) {
        Objects.requireNonNull(duration, "duration");
        if (duration.isNegative() || duration.isZero()) {
            throw new IllegalArgumentException("Duration must be positive: " + duration);
        }

        Instant newTime;
        List<Sleeper> toRelease;
        synchronized (this) {
            currentTime = currentTime.plus(duration);
            newTime = currentTime;
            toRelease = new ArrayList<>();
            Iterator<Sleeper> iterator = sleepers.iterator();
            while (iterator.hasNext()) {
                var sleeper = iterator.next();
                // Inclusive check: after sleep(10s) from the start, advance(5s) keeps the sleeper,
                // and a second advance(5s) makes wake-up equal to now, which is not after it, so
                // it is released.
                if (!sleeper.wakeUp().isAfter(newTime)) {
                    toRelease.add(sleeper);
                    iterator.remove();
                }
            }
            notifyAll();
        }

        RuntimeException callbackFailure = null;
        // Callbacks run outside the lock and before any latch is released, so they see the new
        // time before released sleepers resume. A failing callback does not stop the later ones.
        for (var callback : advanceCallbacks) {
            try {
                callback.accept(newTime);
            } catch (RuntimeException exception) {
                if (callbackFailure == null) {
                    callbackFailure = exception;
                } else {
                    callbackFailure.addSuppressed(exception);
                }
            }
        }

        // Released only after all callbacks have run, even when some failed.
        for (var sleeper : toRelease) {
            sleeper.latch().countDown();
        }

        if (callbackFailure != null) {
            // The first failure is rethrown, and any later ones are attached to it as suppressed
            // exceptions.
            throw callbackFailure;
        }
    }

    public void onAdvance(Consumer<Instant> callback) {
        advanceCallbacks.add(Objects.requireNonNull(callback, "callback"));
    }

    public synchronized int pendingSleeperCount() {
        return sleepers.size();
    }

    public void awaitPendingSleepers(int count, Duration timeout) {
        Objects.requireNonNull(timeout, "timeout");
        long deadline = System.nanoTime() + timeout.toNanos();
        synchronized (this) {
            // A count of zero or less returns at once. The deadline uses nanoTime, so wall-clock
            // changes do not affect it.
            while (sleepers.size() < count) {
                long remainingNanos = deadline - System.nanoTime();
                if (remainingNanos <= 0L) {
                    throw new IllegalStateException(
                            "Timed out waiting for %d sleepers; current count: %d".formatted(count, sleepers.size()));
                }
                long waitMillis = TimeUnit.NANOSECONDS.toMillis(remainingNanos);
                // wait takes milliseconds plus a nanosecond part that must be within 0 to 999999.
                // For example, 2_500_000 ns remaining becomes 2 ms plus 500_000 ns.
                int waitNanos = (int) (remainingNanos - TimeUnit.MILLISECONDS.toNanos(waitMillis));
                try {
                    wait(waitMillis, waitNanos);
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag before turning the interruption into an
                    // unchecked failure.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for sleepers", exception);
                }
            }
        }
    }

    private record Sleeper(Instant wakeUp, CountDownLatch latch) {
    }
}
