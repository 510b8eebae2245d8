package com.quameria.api.modules.gao.bean;

/**
 * 告氏角色代码（模块 {@link com.quameria.api.bean.ModuleCode#GAO}）
 */
public enum GaoRoleCode {

    /** 全局管理员：可管理所有门店 */
    GLOBAL_MANAGER
}
