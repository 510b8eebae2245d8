package com.quameria.java.bean.timi;

/**
 * Stand-in for the maker's TimiCode: the result codes this program uses.
 */
public enum TimiCode {
    ERROR
}
