/*
 * Holds one notification record, with its business type, the reminded object's type and id,
 * arguments, creator and a UUID id. Its per-channel send records sit in detailList, which is
 * marked transient, and each NotifyDetail points back through notifyId.
 */
package com.quameria.api.modules.common.entity;

import com.quameria.spring.annotation.table.AutoUUID;
import com.quameria.spring.annotation.table.Id;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <h1>提醒通知单</h1>
 * <p>
 * 记录提醒的业务对象、参数及其发送明细 {@link NotifyDetail}。
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Notify extends UUIDEntity {

    /** ID */
    @Id @AutoUUID
    private String id;

    /** 业务类型 */
    private String bizType;

    /** 被提醒/通知的对象类型 */
    private String bizRemindedType;

    /** 被提醒/通知的对象 id */
    private String bizRemindedId;

    /** 参数 */
    private String args;

    private String createdBy;

    @Transient
    protected List<NotifyDetail> detailList;
}
