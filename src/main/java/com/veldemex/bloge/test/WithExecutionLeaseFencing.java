package com.veldemex.bloge.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a test method or class as validating execution-lease fencing.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface WithExecutionLeaseFencing {

    // Fencing validation is on by default whenever the annotation is present.
    boolean enabled() default true;

    boolean strictMode() default false;
}
