package com.quameria.api.modules.user.mapper;

import com.quameria.api.modules.user.entity.User;
import com.quameria.spring.mapper.BaseMapper;

/**
 * 用户
 */
public interface UserMapper extends BaseMapper<User, String> {
}
