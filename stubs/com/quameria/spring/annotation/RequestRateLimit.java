package com.quameria.spring.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the maker's RequestRateLimit: at most {@code value} calls of the marked method in
 * {@code inSeconds} seconds, counted per caller (login token, else address).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestRateLimit {

    int value() default 60;

    int inSeconds() default 60;
}
