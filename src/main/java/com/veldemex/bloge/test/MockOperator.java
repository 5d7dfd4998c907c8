/*
 * A scripted operator for tests. The factory methods choose what it does: return a fixed value,
 * throw, return after a delay, return null, or apply a given function. Every execute call is
 * recorded with its input and context before any other step, so calls that sleep or fail are still
 * counted. When there is a delay, the sleep goes through the context's time source, so with a
 * manual clock the call blocks until the test advances time.
 */
package com.veldemex.bloge.test;

import com.veldemex.bloge.core.operator.Operator;
import com.veldemex.bloge.core.operator.OperatorContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Operator whose behavior is supplied at construction time. Records every invocation so tests can assert call
 * parameters.
 */
public class MockOperator<I, O> implements Operator<I, O> {

    private final Function<I, O> behavior;
    /**
     * A synchronized list so that concurrent execute calls can record safely.
     */
    private final List<Invocation<I>> invocations = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null means execute does not sleep at all.
     */
    private final Duration delay;

    private MockOperator(Function<I, O> behavior) {
        this(behavior, null);
    }

    private MockOperator(Function<I, O> behavior, Duration delay) {
        this.behavior = behavior;
        this.delay = delay;
    }

    public static <I, O> MockOperator<I, O> returning(O output) {
        return new MockOperator<>(input -> output);
    }

    public static <I, O> MockOperator<I, O> throwing(Exception exception) {
        return new MockOperator<>(input -> {
            // Behavior is a Function, so every exception, checked or not, is wrapped in a
            // RuntimeException and thrown each time the operator is called.
            throw new RuntimeException(exception);
        });
    }

    public static <I, O> MockOperator<I, O> delaying(Duration delay, O output) {
        return new MockOperator<>(input -> output, delay);
    }

    public static <I, O> MockOperator<I, O> recording() {
        return new MockOperator<>(input -> null);
    }

    public static <I, O> MockOperator<I, O> of(Function<I, O> fn) {
        return new MockOperator<>(fn);
    }

    @Override
    public O execute(I input, OperatorContext ctx) throws Exception {
        invocations.add(new Invocation<>(input, ctx));
        if (delay != null) {
            ctx.timeSource().sleep(delay);
        }
        return behavior.apply(input);
    }

    public int callCount() {
        return invocations.size();
    }

    public List<Invocation<I>> invocations() {
        // Returns a snapshot, so later invocations do not change a list the test is already
        // asserting on.
        return List.copyOf(invocations);
    }

    public I lastInput() {
        if (invocations.isEmpty()) {
            // Lets a test that expected a call fail with a clear message.
            throw new IllegalStateException("No invocations recorded");
        }
        return invocations.getLast().input();
    }

    public record Invocation<I>(I input, OperatorContext context) {
    }
}
