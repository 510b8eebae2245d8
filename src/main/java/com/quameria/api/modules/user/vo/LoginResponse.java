package com.quameria.api.modules.user.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 登录信息
 */
@Data
@AllArgsConstructor
public class LoginResponse {

    /** 登录 Token，请求头 Token 携带 */
    private String token;

    /** 用户 ID */
    private String userId;
}
