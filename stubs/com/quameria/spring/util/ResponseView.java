package com.quameria.spring.util;

/**
 * Stand-in for the maker's JSON views: Admin sees what Public sees.
 */
public interface ResponseView {

    interface Public {
    }

    interface Admin extends Public {
    }
}
