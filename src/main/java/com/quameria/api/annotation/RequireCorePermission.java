/*
 * Marks a method whose logged-in caller must hold at least one of the listed CORE permissions; the
 * aspect in PermissionChecker checks this before the method runs.
 */
package com.quameria.api.annotation;

import com.quameria.api.bean.CorePermissionCode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 需要登录用户拥有任一 {@link com.quameria.api.bean.ModuleCode#CORE} 权限
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequireCorePermission {

    CorePermissionCode[] value();
}
