package com.quameria.api.modules.common.entity;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.util.ResponseView;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 文章
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Article extends UUIDEntity {

    /** 内容 */
    @JsonView(ResponseView.Public.class)
    private String content;

    /** 附件，按文章 ID 绑定 */
    @JsonView(ResponseView.Public.class)
    @Transient
    private List<Attachment> attachmentList;
}
