/*
 * Handles sign-in, sessions and account changes. Password login and SMS login both end in
 * newToken, which refuses deactivated users and stores a random token in user_token; getLoginUser
 * reverses that lookup and hides deactivated accounts. SMS codes are never sent directly:
 * sendPhoneVerifyCode queues a WAITING detail for the scheduled SMS consumer, and verifyPhoneNo
 * later reads the code back from that same detail row. Both sides therefore depend on the same
 * templateId and argIndex from the captcha config.
 */
package com.quameria.api.modules.user.service.implement;

import com.e2ins.ms.notify.vo.sms.CaptchaVerifyReq;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.common.config.NotifyQueueConfig;
import com.quameria.api.modules.common.entity.Notify;
import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.api.modules.common.mapper.NotifyDetailMapper;
import com.quameria.api.modules.common.service.NotifyDetailService;
import com.quameria.api.modules.common.service.NotifyService;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.mapper.UserMapper;
import com.quameria.api.modules.user.mapper.UserTokenMapper;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.api.modules.user.vo.LoginRequest;
import com.quameria.api.modules.user.vo.LoginResponse;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.TimiSpring;
import com.quameria.utils.Time;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户登录
 * <p>
 * 登录 Token 保存在 user_token 表中；密码以 "盐$SHA-256(盐 + 密码)" 的十六进制形式保存。
 */
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Service
public class UserLoginServiceImplement implements UserLoginService {

    /**
     * Tags the Notify rows created for phone verification.
     */
    private static final String PHONE_VERIFY_BIZ_TYPE = "USER_PHONE_VERIFY";

    /**
     * Shared source for both verification codes and password salts.
     */
    private final SecureRandom random = new SecureRandom();

    private final ObjectMapper jackson;
    private final NotifyQueueConfig notifyQueueConfig;
    private final NotifyService notifyService;
    private final NotifyDetailService notifyDetailService;
    private final NotifyDetailMapper notifyDetailMapper;

    private final UserMapper mapper;
    private final UserTokenMapper tokenMapper;

    @Override
    public LoginResponse login(LoginRequest loginRequest) {
        // A null request and wrong credentials give the same message, so the caller cannot tell
        // which part failed.
        TimiException.required(loginRequest, "用户名或密码错误");
        return login(loginRequest.getUsername(), loginRequest.getPassword());
    }

    @Override
    public LoginResponse login(String username, String password) {
        TimiException.required(username, "用户名或密码错误");
        User example = new User();
        example.setUsername(username);
        // If several users share the username, only the first row returned is used.
        User user = findFirst(example);
        // matches is skipped when user is null, so an unknown username and a wrong password fail
        // the same way.
        TimiException.requiredTrue(user != null && matches(user, password), "用户名或密码错误");
        return newToken(user);
    }

    @Override
    public LoginResponse loginBySms(CaptchaVerifyReq req) {
        TimiException.required(req, "验证码错误或已过期");
        // The code is verified first, so even an unregistered number needs a valid code before the
        // 该手机号未注册 error appears.
        verifyPhoneNo(req.getPhoneNo(), req.getCode());
        User example = new User();
        example.setPhoneNo(req.getPhoneNo());
        User user = findFirst(example);
        TimiException.required(user, "该手机号未注册");
        return newToken(user);
    }

    @Override
    public User getLoginUser(String token) {
        // Each step gives null when its input is missing: no token, an unknown token, or a user
        // row that no longer exists.
        String userId = token == null ? null : tokenMapper.selectUserId(token);
        User user = userId == null ? null : mapper.selectById(userId);
        // A deactivated user counts as logged out even if a token row remains.
        return user == null || Boolean.TRUE.equals(user.getDeactivated()) ? null : user;
    }

    @Override
    public User getRequireLoginUser() {
        User user = getLoginUser();
        TimiException.required(user, "请先登录");
        return user;
    }

    @Override
    public void logout() {
        // Only the current request's token is removed; the same user's other sessions stay valid.
        String token = TimiSpring.getToken();
        if (token != null) {
            tokenMapper.delete(token);
        }
    }

    @Override
    public void updatePassword(String oldPassword, String newPassword) {
        User user = getRequireLoginUser();
        // The old password is checked before the null test on newPassword, so a wrong old password
        // is reported ahead of a missing new one.
        TimiException.requiredTrue(matches(user, oldPassword), "原密码错误");
        TimiException.required(newPassword, "未找到新密码");
        // Each change gets a fresh salt. Tokens are not touched, so other sessions stay logged in.
        user.setPassword(hash(newSalt(), newPassword));
        mapper.update(user);
    }

    /**
     * 生成验证码，作为短信加入通知队列
     */
    @SneakyThrows
    @Transactional("timiServerTransactionManager")
    @Override
    public void sendPhoneVerifyCode(String phoneNo) {
        TimiException.required(phoneNo, "未找到手机号");
        NotifyQueueConfig.Sms.Captcha captcha = captchaConfig();
        // The array is sized to reach argIndex and padded with empty strings, so every template
        // placeholder before the code has a value. Example: argIndex 1 gives an empty string
        // followed by the six-digit code.
        String[] args = new String[captcha.getArgIndex() + 1];
        Arrays.fill(args, "");
        // %06d keeps leading zeros, so the code is always six digits, from 000000 to 999999.
        args[captcha.getArgIndex()] = String.format("%06d", random.nextInt(1000000));

        Notify notify = new Notify();
        notify.setBizType(PHONE_VERIFY_BIZ_TYPE);
        notify.setBizRemindedType("PHONE");
        notify.setBizRemindedId(phoneNo);
        // The same JSON is copied onto the detail, and the SMS consumer parses it back into a
        // String[] when sending.
        notify.setArgs(jackson.writeValueAsString(args));
        notifyService.create(notify);

        NotifyDetail detail = new NotifyDetail();
        detail.setNotifyId(notify.getId());
        detail.setMsgType(NotifyDetail.MsgType.SMS);
        detail.setTemplateId(captcha.getTemplateId());
        detail.setArgs(notify.getArgs());
        detail.setSendTo(phoneNo);
        detail.setRetry(0);
        // Example: a ttlMinute of 5 gives a timeoutAt of now plus 300000 ms; the 60_000L literal
        // keeps the product in long arithmetic.
        detail.setTimeoutAt(Time.now() + captcha.getTtlMinute() * 60_000L);
        detail.setStatus(NotifyDetail.Status.WAITING);
        // The Notify row and its detail are both written inside the timiServerTransactionManager
        // transaction declared on this method.
        notifyDetailService.create(detail);
    }

    /**
     * 校验发送到该手机号的最近一条未过期验证码
     */
    @SneakyThrows
    @Override
    public void verifyPhoneNo(String phoneNo, String verifyCode) {
        TimiException.required(phoneNo, "未找到手机号");
        NotifyQueueConfig.Sms.Captcha captcha = captchaConfig();
        NotifyDetail example = new NotifyDetail();
        example.setMsgType(NotifyDetail.MsgType.SMS);
        example.setTemplateId(captcha.getTemplateId());
        example.setSendTo(phoneNo);
        // Only the detail with the latest timeoutAt counts, so a newer request replaces the codes
        // sent before it.
        NotifyDetail latest = notifyDetailMapper.selectAllByExample(example).stream()
                .max(Comparator.comparing(NotifyDetail::getTimeoutAt)).orElse(null);
        // Expiry is judged only by timeoutAt, not by send status, so a detail still WAITING
        // verifies the same way as a sent one. The code is read from the same argIndex that
        // sendPhoneVerifyCode wrote it to.
        TimiException.requiredTrue(latest != null && Time.now() < latest.getTimeoutAt()
                && Objects.equals(jackson.readValue(latest.getArgs(), String[].class)[captcha.getArgIndex()], verifyCode), "验证码错误或已过期");
    }

    @Override
    public void deactivate(String password) {
        User user = getRequireLoginUser();
        TimiException.requiredTrue(matches(user, password), "密码错误");
        // The account is flagged first, and then all its tokens are deleted; getLoginUser would
        // reject the account anyway, even if a token were left behind.
        user.setDeactivated(true);
        mapper.update(user);
        tokenMapper.deleteByUserId(user.getId());
    }

    private User findFirst(User example) {
        // The order is whatever the mapper returns, and the first row wins.
        return mapper.selectAllByExample(example).stream().findFirst().orElse(null);
    }

    private NotifyQueueConfig.Sms.Captcha captchaConfig() {
        // Missing captcha settings stop both sending and verifying with 未配置短信验证码.
        NotifyQueueConfig.Sms.Captcha captcha = notifyQueueConfig.getSms().getCaptcha();
        TimiException.required(captcha, "未配置短信验证码");
        return captcha;
    }

    private LoginResponse newToken(User user) {
        // Both login paths pass through here, so a deactivated account can never get a new token.
        TimiException.requiredTrue(!Boolean.TRUE.equals(user.getDeactivated()), "账号已注销");
        // The token is 32 hex characters: a random UUID with the dashes removed.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokenMapper.insert(token, user.getId());
        return new LoginResponse(token, user.getId());
    }

    private boolean matches(User user, String password) {
        String stored = user.getPassword();
        // split > 0 requires a non-empty salt before the first $. A stored value with no $, or
        // with $ as its first character, never matches.
        int split = stored == null ? -1 : stored.indexOf('$');
        // The password is rehashed with the stored salt and the whole salt$hex string is compared.
        // MessageDigest.isEqual takes the same time no matter where the bytes differ.
        return split > 0 && password != null && MessageDigest.isEqual(
                stored.getBytes(StandardCharsets.UTF_8), hash(stored.substring(0, split), password).getBytes(StandardCharsets.UTF_8));
    }

    private String newSalt() {
        // Eight random bytes become a 16-character hex salt.
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        return HexFormat.of().formatHex(salt);
    }

    @SneakyThrows
    private static String hash(String salt, String password) {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
        // The output has the form salt$hex. Because the salt is hex it contains no $, so matches
        // recovers it by splitting at the first $. Example: salt ab gives ab$ followed by the 64
        // hex digits of SHA-256 of ab plus the password.
        return salt + "$" + HexFormat.of().formatHex(digest);
    }
}
