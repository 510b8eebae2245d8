package com.quameria.spring.mapper;

import com.quameria.spring.bean.Page;

import java.util.List;

import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;

/**
 * Stand-in for the maker's generic mapper: SQL built from the entity class by {@link EntitySqlProvider}.
 */
public interface BaseMapper<T, ID> {

    @InsertProvider(type = EntitySqlProvider.class, method = "insert")
    void insert(T entity);

    @SelectProvider(type = EntitySqlProvider.class, method = "selectById")
    T selectById(ID id);

    @UpdateProvider(type = EntitySqlProvider.class, method = "update")
    void update(T entity);

    @DeleteProvider(type = EntitySqlProvider.class, method = "delete")
    void delete(ID id);

    @SelectProvider(type = EntitySqlProvider.class, method = "selectAllByExample")
    List<T> selectAllByExample(T example);

    @SelectProvider(type = EntitySqlProvider.class, method = "selectPage")
    List<T> selectPage(Page<T> page);

    @SelectProvider(type = EntitySqlProvider.class, method = "countByExample")
    long countByExample(T example);
}
