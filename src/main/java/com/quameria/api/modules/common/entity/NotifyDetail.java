package com.quameria.api.modules.common.entity;

import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <h1>提醒通知明细</h1>
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class NotifyDetail extends UUIDEntity {

    /** 提醒通知单 ID */
    private String notifyId;

    /** 类型 */
    private MsgType msgType;

    /** 模板 ID */
    private String templateId;

    /**
     * Subject line of the message, used where the message type has one.
     */
    private String subject;

    /** 消息模板数据 */
    private String data;

    /** 消息参数 */
    private String args;

    /**
     * Sender identity; what it holds depends on msgType in the same way as sendTo.
     */
    private String sendFrom;

    /**
     * 发送对象
     * <p>存储对应类型的发送对象</p>
     * <li>{@link MsgType#SMS}：接收者的手机号码
     * <li>{@link MsgType#MAIL}：接收者的邮箱地址
     * <li>{@link MsgType#HTTP}：留空
     * <li>{@link MsgType#WECHAT}：接收者的微信标识 OPENID
     */
    private String sendTo;

    /** 发送时间 */
    private Long sendAt;

    /** 重试次数 */
    private Integer retry;

    /** 发送超时时间 */
    private Long timeoutAt;

    /** 返回结果描述 */
    private String resultDesc;

    /** 状态 */
    private Status status;

    /**
     * Not persisted; back-reference to the owning notify, linked by notifyId.
     */
    @Transient
    protected Notify notify;

    /**
     * Each value selects how sendTo is read, as listed on that field.
     */
    public enum MsgType {
        SMS, MAIL, HTTP, WECHAT
    }

    /**
     * WAITING is the only pending state; the other four are end results of a send attempt.
     */
    public enum Status {
        /** 等待发送 */
        WAITING,
        /** 已发送 */
        REMINDED,
        /** 发送超时 */
        TIMEOUT,
        /** 取消发送 */
        CANCEL,
        /** 发送失败 */
        FAIL
    }
}
