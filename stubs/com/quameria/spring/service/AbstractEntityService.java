package com.quameria.spring.service;

import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.mapper.BaseMapper;

/**
 * Stand-in for the maker's base service implementation: each call goes to the entity's mapper.
 */
public abstract class AbstractEntityService<T, ID> implements BaseService<T, ID> {

    protected abstract BaseMapper<T, ID> mapper();

    @Override
    public void create(T entity) {
        mapper().insert(entity);
    }

    @Override
    public T get(ID id) {
        return mapper().selectById(id);
    }

    @Override
    public void update(T entity) {
        mapper().update(entity);
    }

    @Override
    public void delete(ID id) {
        mapper().delete(id);
    }

    @Override
    public PageResult<T> page(Page<T> page) {
        PageResult<T> result = new PageResult<>();
        result.setList(mapper().selectPage(page));
        result.setTotal(mapper().countByExample(page.getEqualsExample()));
        return result;
    }
}
