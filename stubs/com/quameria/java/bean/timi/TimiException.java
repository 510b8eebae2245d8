package com.quameria.java.bean.timi;

import lombok.Getter;

/**
 * Stand-in for the maker's TimiException: a refusal with a code and a message that reaches the
 * HTTP client as a JSON error.
 */
@Getter
public class TimiException extends RuntimeException {

    private final TimiCode code;

    public TimiException(TimiCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public TimiException(String message) {
        this(TimiCode.ERROR, message, null);
    }

    /**
     * Refuses with the message when the value is null.
     */
    public static void required(Object value, String message) {
        requiredTrue(value != null, message);
    }

    /**
     * Refuses with the message when the value is not null.
     */
    public static void requiredNull(Object value, String message) {
        requiredTrue(value == null, message);
    }

    /**
     * Refuses with the message when the condition is false.
     */
    public static void requiredTrue(boolean condition, String message) {
        if (!condition) {
            throw new TimiException(message);
        }
    }
}
