package com.quameria.spring.bean;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.spring.util.ResponseView;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the maker's page result: one page of rows and the count of all matching rows.
 */
@Data
@JsonView(ResponseView.Public.class)
public class PageResult<T> {

    private List<T> list;

    private long total;
}
