/*
 * Contract for permission enums seeded at startup: module, value, default name and grant flags.
 */
package com.quameria.api.modules.user.bean;

import com.quameria.api.bean.ModuleCode;

/**
 * 内置权限：启动时写入权限表，并按标记授予内置角色
 */
public interface BuiltinPermissionCode {

    ModuleCode getModuleCode();

    String getValue();

    String getDefaultName();

    boolean isGrantToSystem();

    boolean isGrantToAdmin();
}
