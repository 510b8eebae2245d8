package com.quameria.spring.service;

import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;

/**
 * Stand-in for the maker's base service: create, read, update, delete and page of one entity.
 */
public interface BaseService<T, ID> {

    void create(T entity);

    T get(ID id);

    void update(T entity);

    void delete(ID id);

    PageResult<T> page(Page<T> page);
}
