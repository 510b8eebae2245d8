/*
 * A permission gate with two entry points. As an aspect it runs before any method annotated with
 * RequireCorePermission; as a direct checkAny call it serves any module. Both paths load the
 * logged-in user and count that user's matching permissions through roles. A missing login or no
 * match ends the call with an error.
 */
package com.quameria.api.modules.user.service;

import com.quameria.api.annotation.RequireCorePermission;
import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.mapper.PermissionMapper;
import com.quameria.java.bean.timi.TimiException;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 权限校验，并对 {@link RequireCorePermission} 标记的方法执行校验
 */
@Aspect
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Service
public class PermissionChecker {

    private final PermissionMapper permissionMapper;
    private final UserLoginService userLoginService;

    @Before("@annotation(permission)")
    public void check(RequireCorePermission permission) {
        // The annotation's codes are converted to their string values and are always checked in
        // the CORE module.
        checkAny(ModuleCode.CORE, Arrays.stream(permission.value()).map(CorePermissionCode::getValue).toArray(String[]::new));
    }

    /**
     * 当前登录用户须拥有任一权限
     *
     * @param moduleCode 模块
     * @param values 权限值
     */
    public void checkAny(ModuleCode moduleCode, String... values) {
        User user = userLoginService.getLoginUser();
        TimiException.required(user, "请先登录");
        // The length test short-circuits, so an empty list fails with 无权限 without running the
        // query.
        TimiException.requiredTrue(values.length > 0 && permissionMapper.countUserPermission(user.getId(), moduleCode, values) > 0, "无权限");
    }
}
