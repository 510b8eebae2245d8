/*
 * A label owned by one entity through ownerType and ownerId. Its Chinese name is kept inline and
 * is also referenced as a Multilingual row through nameLangId. The class-level Public view covers
 * every field.
 */
package com.quameria.api.modules.common.entity;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.util.ResponseView;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 标签
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonView(ResponseView.Public.class)
public class Tag extends UUIDEntity {

    /** 归属类型 */
    private OwnerType ownerType;

    /** 归属实体 ID */
    private String ownerId;

    /** 中文名 */
    private String zhCN;

    /** 名称多语言 ID */
    private String nameLangId;

    public enum OwnerType {
        /** 告氏门店 */
        GAO_STORE
    }
}
