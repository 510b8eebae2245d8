/*
 * A link row that attaches one tag to one business object; each row holds a single tagId. The
 * transient tagIdList carries only the tag set from a request and is not a stored column.
 */
package com.quameria.api.modules.common.entity;

import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 标签应用
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TagApply extends UUIDEntity {

    /** 业务类型 */
    private BizType bizType;

    /** 业务 ID */
    private String bizId;

    /** 标签 ID */
    private String tagId;

    /** 应用的标签 ID 列表（请求参数） */
    @Transient
    private List<String> tagIdList;

    public enum BizType {
        /** 告氏客户 */
        GAO_CUSTOMER
    }
}
