/*
 * Checks that ExecutionLeaseFencingExtension applies @WithExecutionLeaseFencing around each test,
 * with a method annotation taking precedence over the class one. After the tests, the global
 * ExecutionLeaseFencing settings are back to off and not strict.
 */
package com.veldemex.bloge.test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.bloge.durable.store.ExecutionLeaseFencing;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(ExecutionLeaseFencingExtension.class)
@WithExecutionLeaseFencing(strictMode = true)
class ExecutionLeaseFencingExtensionTest {

    /** Runs after the extension closed every test's scope. */
    @AfterAll
    static void configurationBeforeTheTestsIsBack() {
        assertFalse(ExecutionLeaseFencing.enabled());
        assertFalse(ExecutionLeaseFencing.strictMode());
    }

    @Test
    void classAnnotationApplies() {
        // The class annotation sets strictMode true and enables fencing.
        assertTrue(ExecutionLeaseFencing.enabled());
        assertTrue(ExecutionLeaseFencing.strictMode());
    }

    @Test
    @WithExecutionLeaseFencing
    void methodAnnotationWinsOverTheClassOne() {
        assertTrue(ExecutionLeaseFencing.enabled());
        // The bare method annotation replaces the class one entirely: fencing stays on, but
        // strictMode falls back to false.
        assertFalse(ExecutionLeaseFencing.strictMode());
    }
}
