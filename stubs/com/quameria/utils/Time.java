package com.quameria.utils;

/**
 * Stand-in for the maker's time helper: only what this program calls.
 */
public final class Time {

    private Time() {
    }

    /**
     * @return the current time in epoch milliseconds
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
