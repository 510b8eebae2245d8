/*
 * A feedback entry whose text and reply are stored as separate Article rows, referenced by
 * contentId and responseId. The transient content and response fields carry those loaded articles.
 * JSON views split the output: fields tagged Public (module, status, content) are for ordinary
 * callers, while the submitter, IP, reply ids, reply time and reply article are tagged Admin.
 * Status has two states, PENDING and REPLIED.
 */
package com.quameria.api.modules.common.entity;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.util.ResponseView;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 反馈
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Feedback extends UUIDEntity {

    /** 提交用户 ID，匿名为空 */
    @JsonView(ResponseView.Admin.class)
    private String userId;

    /** 提交 IP */
    @JsonView(ResponseView.Admin.class)
    private String ip;

    /** 反馈模块 */
    @JsonView(ResponseView.Public.class)
    private String module;

    /** 内容文章 ID */
    @JsonView(ResponseView.Admin.class)
    private String contentId;

    /** 回复文章 ID */
    @JsonView(ResponseView.Admin.class)
    private String responseId;

    /** 状态 */
    @JsonView(ResponseView.Public.class)
    private Status status;

    /** 回复时间 */
    @JsonView(ResponseView.Admin.class)
    private Long respondedAt;

    /** 回复用户 ID */
    @JsonView(ResponseView.Admin.class)
    private String respondedBy;

    /** 内容 */
    @JsonView(ResponseView.Public.class)
    @Transient
    private Article content;

    /** 回复 */
    @JsonView(ResponseView.Admin.class)
    @Transient
    private Article response;

    public enum Status {
        /** 待回复 */
        PENDING,
        /** 已回复 */
        REPLIED
    }
}
