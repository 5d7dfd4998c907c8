// Stand-in for the graph engine's clock contract; the engine itself is not in this repository.
package com.veldemex.bloge.core.spi;

import java.time.Duration;
import java.time.Instant;

public interface TimeSource {
    /**
     * The wall clock, the engine's default.
     */
    TimeSource SYSTEM = new TimeSource() {
        @Override
        public Instant now() {
            return Instant.now();
        }

        @Override
        public void sleep(Duration duration) throws InterruptedException {
            if (duration.isPositive()) {
                Thread.sleep(duration);
            }
        }
    };

    Instant now();

    void sleep(Duration duration) throws InterruptedException;
}
