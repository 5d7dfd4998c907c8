/*
 * With the extension present but no annotation on the class or the method, lease fencing stays off
 * and not strict during the test.
 */
package com.veldemex.bloge.test;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.veldemex.bloge.durable.store.ExecutionLeaseFencing;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(ExecutionLeaseFencingExtension.class)
class UnannotatedLeaseFencingTest {

    @Test
    void runsUnderTheDefault() {
        assertFalse(ExecutionLeaseFencing.enabled());
        assertFalse(ExecutionLeaseFencing.strictMode());
    }
}
