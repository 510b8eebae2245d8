package com.quameria.spring.bean;

import lombok.Data;

/**
 * Stand-in for the maker's page request: page {@code index} (from 1) of {@code size} rows whose
 * columns equal the non-null fields of {@code equalsExample}.
 */
@Data
public class Page<T> {

    private int index = 1;

    private int size = 10;

    private T equalsExample;

    public long getOffset() {
        return (long) (Math.max(index, 1) - 1) * size;
    }
}
