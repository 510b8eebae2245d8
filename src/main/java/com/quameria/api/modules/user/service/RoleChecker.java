/*
 * Reports, without throwing, whether the logged-in user holds any of the given role codes in a
 * module, for callers that branch on roles.
 */
package com.quameria.api.modules.user.service;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.mapper.RoleMapper;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 角色校验
 */
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Service
public class RoleChecker {

    private final RoleMapper roleMapper;
    private final UserLoginService userLoginService;

    /**
     * 当前登录用户是否拥有任一角色
     *
     * @param moduleCode 模块
     * @param roleCodes 角色代码
     * @return 未登录时为 false
     */
    public boolean hasAny(ModuleCode moduleCode, String... roleCodes) {
        User user = userLoginService.getLoginUser();
        // No login, an empty code list, or no match all give false. The query runs only when both
        // earlier tests pass.
        return user != null && roleCodes.length > 0 && roleMapper.countUserRole(user.getId(), moduleCode, roleCodes) > 0;
    }
}
