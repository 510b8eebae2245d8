/*
 * An operation log record holding module, action, level, result and exception text. The
 * two-argument constructor stamps createdAt with the current time; the no-argument constructor
 * leaves every field null.
 */
package com.quameria.api.modules.system.entity;

import com.quameria.spring.entity.UUIDEntity;
import com.quameria.utils.Time;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 操作日志
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class Logger extends UUIDEntity {

    /** 模块 */
    private Module module;

    /** 操作 */
    private String action;

    /** 级别 */
    private Level level;

    /** 结果 */
    private String result;

    /** 异常 */
    private String exception;

    /** 记录时间 */
    private Long createdAt;

    public Logger(Module module, String action) {
        this.module = module;
        this.action = action;
        this.createdAt = Time.now();
    }

    public enum Module {
        COMMON
    }

    public enum Level {
        INFO,
        WARN,
        ERROR
    }
}
