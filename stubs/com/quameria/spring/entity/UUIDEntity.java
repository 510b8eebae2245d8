package com.quameria.spring.entity;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.spring.annotation.table.AutoUUID;
import com.quameria.spring.annotation.table.Id;
import com.quameria.spring.util.ResponseView;

import lombok.Data;

/**
 * Stand-in for the maker's base entity: a text id filled with a UUID on insert.
 */
@Data
public abstract class UUIDEntity {

    @JsonView(ResponseView.Public.class)
    @Id @AutoUUID
    private String id;
}
