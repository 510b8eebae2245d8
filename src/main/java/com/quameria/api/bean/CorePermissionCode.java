/*
 * Enumerates the built-in core permissions, each carrying a code string of the form
 * RESOURCE:ACTION, a default display name and two grant flags, filled in field order by the Lombok
 * all-args constructor. Every entry reports the CORE module, and the interface getters only expose
 * the stored fields.
 */
package com.quameria.api.bean;

import com.quameria.api.modules.user.bean.BuiltinPermissionCode;

import lombok.AllArgsConstructor;

/**
 * 系统内置权限（模块代码为 {@link ModuleCode#CORE}）。
 * <p>
 * 业务侧使用 {@code @RequireCorePermission(CorePermissionCode.XXX)} 校验。
 */
@AllArgsConstructor
public enum CorePermissionCode implements BuiltinPermissionCode {
    // ── 权限管理（permission）──
    PERMISSION_CREATE("PERMISSION:CREATE", "权限创建", false, true),
    /**
     * Arguments are, in order, value, defaultName, grantToSystem and grantToAdmin; for example
     * PERMISSION_READ stores "PERMISSION:READ" with grantToSystem false and grantToAdmin true.
     */
    PERMISSION_READ("PERMISSION:READ", "权限读取", false, true),
    PERMISSION_UPDATE("PERMISSION:UPDATE", "权限修改", false, true),
    PERMISSION_DELETE("PERMISSION:DELETE", "权限删除", false, true),

    // ── 角色管理（role）──
    ROLE_CREATE("ROLE:CREATE", "角色创建", false, true),
    ROLE_READ("ROLE:READ", "角色读取", false, true),
    ROLE_UPDATE("ROLE:UPDATE", "角色修改", false, true),
    ROLE_DELETE("ROLE:DELETE", "角色删除", false, true),

    // ── 角色-权限关联（role_permission）──
    ROLE_PERMISSION_CREATE("ROLE_PERMISSION:CREATE", "角色权限创建", false, true),
    /**
     * The association resources have only CREATE, READ and DELETE codes; neither role-permission
     * links nor their inheritance has an UPDATE entry.
     */
    ROLE_PERMISSION_READ("ROLE_PERMISSION:READ", "角色权限读取", false, true),
    ROLE_PERMISSION_DELETE("ROLE_PERMISSION:DELETE", "角色权限删除", false, true),

    // ── 角色权限继承（role_permission_inherit）──
    ROLE_PERMISSION_INHERIT_CREATE("ROLE_PERMISSION_INHERIT:CREATE", "角色权限继承创建", false, true),
    ROLE_PERMISSION_INHERIT_READ("ROLE_PERMISSION_INHERIT:READ", "角色权限继承读取", false, true),
    ROLE_PERMISSION_INHERIT_DELETE("ROLE_PERMISSION_INHERIT:DELETE", "角色权限继承删除", false, true),

    // ── 系统设置（setting）──
    SETTING_CREATE("SETTING:CREATE", "设置创建", false, true),
    SETTING_READ("SETTING:READ", "设置读取", false, true),
    SETTING_UPDATE("SETTING:UPDATE", "设置修改", false, true),
    SETTING_DELETE("SETTING:DELETE", "设置删除", false, true),

    // ── 多语言（multilingual）──
    MULTILINGUAL_CREATE("MULTILINGUAL:CREATE", "多语言创建", false, true),
    MULTILINGUAL_READ("MULTILINGUAL:READ", "多语言读取", false, true),
    MULTILINGUAL_UPDATE("MULTILINGUAL:UPDATE", "多语言修改", false, true),
    MULTILINGUAL_DELETE("MULTILINGUAL:DELETE", "多语言删除", false, true),

    // ── 标签（tag）──
    TAG_CREATE("TAG:CREATE", "标签创建", false, true),
    TAG_READ("TAG:READ", "标签读取", false, true),
    /**
     * TAG:APPLY is the one action in this enum outside the create, read, update and delete set.
     */
    TAG_APPLY("TAG:APPLY", "标签应用", false, true),
    TAG_UPDATE("TAG:UPDATE", "标签修改", false, true),
    TAG_DELETE("TAG:DELETE", "标签删除", false, true),

    // ── 用户管理（user）──
    USER_CREATE("USER:CREATE", "用户创建", false, true),
    USER_READ("USER:READ", "用户读取", false, true),
    USER_UPDATE("USER:UPDATE", "用户修改", false, true),
    USER_DELETE("USER:DELETE", "用户删除", false, true),

    // ── 反馈（feedback）──
    FEEDBACK_CREATE("FEEDBACK:CREATE", "反馈创建", false, true),
    FEEDBACK_READ("FEEDBACK:READ", "反馈读取", false, true),
    FEEDBACK_UPDATE("FEEDBACK:UPDATE", "反馈修改", false, true),
    FEEDBACK_DELETE("FEEDBACK:DELETE", "反馈删除", false, true),

    // ── 用户-角色关联管理（user_role）──
    USER_ROLE_CREATE("USER_ROLE:CREATE", "用户角色创建", true, true),
    /**
     * The three user-role entries are the only ones whose grantToSystem flag is true; every entry
     * in the enum has grantToAdmin true.
     */
    USER_ROLE_READ("USER_ROLE:READ", "用户角色读取", true, true),
    USER_ROLE_DELETE("USER_ROLE:DELETE", "用户角色删除", true, true);

    /**
     * Field order fixes the generated constructor's parameter order, so reordering these fields
     * would quietly swap the arguments of every constant above, since both strings and both
     * booleans share a type.
     */
    final String value;
    final String defaultName;
    final boolean grantToSystem;
    final boolean grantToAdmin;

    /**
     * 内置权限统一属于 {@link ModuleCode#CORE} 模块
     *
     * @return 固定返回 {@link ModuleCode#CORE}
     */
    @Override
    public ModuleCode getModuleCode() {
        return ModuleCode.CORE;
    }

    /**
     * Returns the code string exactly as it was given to the constructor.
     */
    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getDefaultName() {
        return defaultName;
    }

    @Override
    public boolean isGrantToSystem() {
        return grantToSystem;
    }

    @Override
    public boolean isGrantToAdmin() {
        return grantToAdmin;
    }
}
