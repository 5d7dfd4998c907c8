/*
 * JUnit extension that opens a temporary ExecutionLeaseFencing configuration before each test
 * whose method or class carries WithExecutionLeaseFencing, and closes it afterwards. The scope
 * passes between the two callbacks through the extension context store under one key, so afterEach
 * only closes what beforeEach opened.
 */
package com.veldemex.bloge.test;

import com.veldemex.bloge.durable.store.ExecutionLeaseFencing;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Applies opt-in temporary execution lease fencing configuration and restores it after each test.
 */
public final class ExecutionLeaseFencingExtension implements BeforeEachCallback, AfterEachCallback {

    private static final ExtensionContext.Namespace NAMESPACE =
            ExtensionContext.Namespace.create(ExecutionLeaseFencingExtension.class);
    private static final String SCOPE_KEY = "executionLeaseFencingScope";

    @Override
    public void beforeEach(ExtensionContext context) {
        // A method annotation takes precedence; the class annotation is consulted only when the
        // method has none.
        WithExecutionLeaseFencing configuration = context.getTestMethod()
                .map(method -> method.getAnnotation(WithExecutionLeaseFencing.class))
                .orElseGet(() -> context.getTestClass()
                        .map(type -> type.getAnnotation(WithExecutionLeaseFencing.class))
                        .orElse(null));
        if (configuration == null) {
            return;
        }
        try {
            AutoCloseable scope = ExecutionLeaseFencing.withTemporaryConfiguration(
                    configuration.enabled(), configuration.strictMode());
            // Stored in this test's context so that afterEach in the same context can find the
            // scope and close it.
            context.getStore(NAMESPACE).put(SCOPE_KEY, scope);
        } catch (Exception exception) {
            throw new IllegalStateException(
                    "Failed to apply temporary execution lease fencing configuration",
                    exception);
        }
    }

    @Override
    public void afterEach(ExtensionContext context) {
        // Removing the entry rather than reading it keeps a scope from being closed twice; a
        // missing entry means no configuration was applied.
        AutoCloseable scope = context.getStore(NAMESPACE).remove(SCOPE_KEY, AutoCloseable.class);
        if (scope == null) {
            return;
        }
        try {
            scope.close();
        } catch (Exception exception) {
            throw new IllegalStateException(
                    "Failed to restore execution lease fencing scope", exception);
        }
    }
}
