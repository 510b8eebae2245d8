/*
 * Seeds roles and permissions once the Spring context has started. It makes sure the CORE roles
 * ADMIN and SYSTEM exist, inserts every CorePermissionCode as a permission, and links each
 * permission to those roles as its flags say. Every write is an INSERT IGNORE, so a row that
 * clashes with an existing key is skipped instead of failing the start.
 */
package com.quameria.api.modules.user.config;

import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.bean.BuiltinPermissionCode;
import com.quameria.api.modules.user.mapper.PermissionMapper;
import com.quameria.api.modules.user.mapper.RoleMapper;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 启动时写入内置权限，并按标记授予内置角色 ADMIN、SYSTEM（已存在的不重复写入）
 */
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Component
public class BuiltinPermissionInitializer implements ApplicationRunner {

    public static final String ADMIN = "ADMIN";
    public static final String SYSTEM = "SYSTEM";

    private final RoleMapper roleMapper;
    private final PermissionMapper permissionMapper;

    @Override
    public void run(ApplicationArguments args) {
        // The roles must exist before any grant, because grantToCoreRole finds the role row by
        // code and inserts nothing when it is missing.
        roleMapper.insertIfAbsent(ModuleCode.CORE, ADMIN);
        roleMapper.insertIfAbsent(ModuleCode.CORE, SYSTEM);
        for (BuiltinPermissionCode code : CorePermissionCode.values()) {
            // defaultName is written only when this insert is not ignored, so a permission that
            // already exists keeps its stored name.
            permissionMapper.insertIfAbsent(code.getModuleCode(), code.getValue(), code.getDefaultName());
            if (code.isGrantToAdmin()) {
                permissionMapper.grantToCoreRole(ADMIN, code.getModuleCode(), code.getValue());
            }
            // Nothing here deletes from role_permission, so clearing a flag later does not take
            // back an earlier grant.
            if (code.isGrantToSystem()) {
                permissionMapper.grantToCoreRole(SYSTEM, code.getModuleCode(), code.getValue());
            }
        }
    }
}
