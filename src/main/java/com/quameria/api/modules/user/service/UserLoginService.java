package com.quameria.api.modules.user.service;

import com.e2ins.ms.notify.vo.sms.CaptchaVerifyReq;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.vo.LoginRequest;
import com.quameria.api.modules.user.vo.LoginResponse;
import com.quameria.spring.TimiSpring;

/**
 * 用户登录服务接口
 */
public interface UserLoginService {

    /**
     * 用户登录
     *
     * @param loginRequest 账号密码
     * @return 登录信息
     */
    LoginResponse login(LoginRequest loginRequest);

    /**
     * 用户登录
     *
     * @param username 用户名
     * @param password 密码
     * @return 登录信息
     */
    LoginResponse login(String username, String password);

    /**
     * 用户登录
     *
     * @param req 验证码、手机号
     * @return 登录信息
     */
    LoginResponse loginBySms(CaptchaVerifyReq req);

    /**
     * 获取当前登录用户
     *
     * @return 用户
     */
    default User getLoginUser() {
        // Uses the token of the current request, so it only works inside a request context.
        return getLoginUser(TimiSpring.getToken());
    }

    /**
     * 获取当前登录用户
     *
     * @param token Token
     * @return 用户
     */
    User getLoginUser(String token);

    /**
     * 获取当前登录用户（非空）
     *
     * @return 用户
     */
    User getRequireLoginUser();

    /**
     * 获取当前登录用户 ID（非空）
     *
     * @return 用户 ID
     */
    default String getRequireLoginUserId() {
        // Goes through getRequireLoginUser, so it never returns a null user; the non-null
        // guarantee comes from that method's contract.
        return getRequireLoginUser().getId();
    }

    /**
     * 用户登出
     */
    void logout();

    /**
     * 更新登录密码
     *
     * @param oldPassword 当前密码
     * @param newPassword 新密码
     */
    void updatePassword(String oldPassword, String newPassword);

    /**
     * 发送验证码到手机号
     *
     * @param phoneNo 手机号
     */
    void sendPhoneVerifyCode(String phoneNo);

    /**
     * 校验手机验证码
     *
     * @param phoneNo 手机号
     * @param verifyCode 验证码
     */
    void verifyPhoneNo(String phoneNo, String verifyCode);

    /**
     * 注销账号
     *
     * @param password 账号密码
     */
    void deactivate(String password);
}
