/*
 * A file record that can be bound to one business object through bizType and bizId; unbinding
 * clears both fields, so null means the attachment is unattached.
 */
package com.quameria.api.modules.common.entity;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.util.ResponseView;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 附件
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Attachment extends UUIDEntity {

    /** 绑定业务类型 */
    @JsonView(ResponseView.Public.class)
    private BizType bizType;

    /** 绑定业务 ID */
    @JsonView(ResponseView.Public.class)
    private String bizId;

    public enum BizType {
        /** 文章 */
        ARTICLE
    }
}
