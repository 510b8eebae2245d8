/*
 * Module keys for roles and permissions, stored and matched by name.
 */
package com.quameria.api.bean;

/**
 * 模块代码
 */
public enum ModuleCode {
    CORE,
    GAO
}
