package com.quameria.api.modules.user.entity;

import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class User extends UUIDEntity {

    /** 用户名 */
    private String username;

    /** 密码哈希：盐$SHA-256(盐 + 密码) */
    private String password;

    /** 手机号 */
    private String phoneNo;

    /** 已注销 */
    private Boolean deactivated;
}
