/*
 * Calls UserLoginService directly rather than over HTTP, except for the route test. Methods that
 * act on the current user read its token from the request bound to the thread by
 * RequestContextHolder. So asRequestWith must run before them, and clearRequest unbinds the
 * request after each test. The base class disables the SMS consumer's schedule, so tests call
 * consume themselves to move queued messages on. The permission initializer is also run again by
 * hand to check that a second run adds nothing.
 */
package com.quameria.api.modules.user;

import com.e2ins.ms.notify.vo.sms.CaptchaVerifyReq;
import com.quameria.api.ApiTestSupport;
import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.modules.common.task.NotifySmsQueueConsumer;
import com.quameria.api.modules.user.config.BuiltinPermissionInitializer;
import com.quameria.api.modules.user.vo.LoginRequest;
import com.quameria.java.bean.timi.TimiException;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class UserLoginServiceTest extends ApiTestSupport {

    @Autowired
    private NotifySmsQueueConsumer consumer;
    @Autowired
    private BuiltinPermissionInitializer initializer;

    /** Makes the token the one of the current request, as a client's header would. */
    private void asRequestWith(String token) {
        // Only the Token header is set on the mock request.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Token", token);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @AfterEach
    void clearRequest() {
        // Without this reset, the bound request would carry over to the next test on the same
        // thread.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void loginThenGetLoginUserThenLogout() {
        String user = newUser(null);
        LoginRequest request = new LoginRequest();
        request.setUsername(user);
        request.setPassword(PASSWORD);
        // The LoginRequest overload, which takes the same credentials as the two-argument login.
        String token = userLoginService.login(request).getToken();
        asRequestWith(token);
        assertThat(userLoginService.getLoginUser().getId()).isEqualTo(user);
        assertThat(userLoginService.getRequireLoginUserId()).isEqualTo(user);
        userLoginService.logout();
        // Logout ends the token itself, not just the bound request.
        assertThat(userLoginService.getLoginUser(token)).isNull();
        // This is the same "请先登录" message that routes give to calls without a token, as seen at
        // 514.
        assertThatThrownBy(userLoginService::getRequireLoginUser).hasMessage("请先登录");
    }

    @Test
    void wrongPasswordAndUnknownUserAreRefused() {
        String user = newUser(null);
        // A wrong password and an unknown name give the same message.
        assertThatThrownBy(() -> userLoginService.login(user, "wrong")).isInstanceOf(TimiException.class).hasMessage("用户名或密码错误");
        assertThatThrownBy(() -> userLoginService.login("nobody-" + user, PASSWORD)).hasMessage("用户名或密码错误");
    }

    @Test
    void updatePasswordChecksTheOldOne() {
        String user = newUser(null);
        asRequestWith(login(user));
        assertThatThrownBy(() -> userLoginService.updatePassword("wrong", "next-2")).hasMessage("原密码错误");
        userLoginService.updatePassword(PASSWORD, "next-2");
        // The new password is not stored as plain text.
        assertThat(jdbc.queryForObject("SELECT password FROM `user` WHERE id = ?", String.class, user)).doesNotContain("next-2");
        assertThat(userLoginService.login(user, "next-2").getUserId()).isEqualTo(user);
        // The old password stops working.
        assertThatThrownBy(() -> login(user)).hasMessage("用户名或密码错误");
    }

    @Test
    void deactivateEndsTheTokenAndLogin() {
        String user = newUser(null);
        String token = login(user);
        asRequestWith(token);
        // A wrong password here gets "密码错误", not updatePassword's "原密码错误".
        assertThatThrownBy(() -> userLoginService.deactivate("wrong")).hasMessage("密码错误");
        userLoginService.deactivate(PASSWORD);
        assertThat(userLoginService.getLoginUser(token)).isNull();
        // After deactivation a correct password is refused with its own message, not the
        // wrong-credentials one.
        assertThatThrownBy(() -> login(user)).hasMessage("账号已注销");
    }

    @Test
    void phoneCodeIsQueuedSentThenAcceptedAndAWrongOrExpiredOneRefused() throws Exception {
        // "1" plus the first ten digits of a random UUID, with its letters removed, gives an
        // 11-digit number unique to this run, so queries by send_to find only this test's rows.
        String phoneNo = "1" + UUID.randomUUID().toString().replaceAll("\\D", "").substring(0, 10);
        String user = newUser(phoneNo);
        userLoginService.sendPhoneVerifyCode(phoneNo);
        Map<String, Object> detail = jdbc.queryForMap("SELECT * FROM notify_detail WHERE send_to = ?", phoneNo);
        assertThat(detail).containsEntry("status", "WAITING").containsEntry("msg_type", "SMS").containsEntry("template_id", "captcha");
        // The detail row carries the same args as its notify row.
        assertThat(jdbc.queryForObject("SELECT args FROM notify WHERE id = ?", String.class, detail.get("notify_id"))).isEqualTo(detail.get("args"));

        consumer.consume();
        detail = jdbc.queryForMap("SELECT * FROM notify_detail WHERE id = ?", detail.get("id"));
        assertThat(detail.get("status")).isEqualTo("REMINDED");
        assertThat(detail.get("send_at")).isNotNull();

        // args is a JSON array of strings, and its first element is the code.
        String code = jackson.readValue((String) detail.get("args"), String[].class)[0];
        assertThat(code).hasSize(6);
        // The code is 6 characters, so a 7-character "x"-prefixed copy is wrong.
        assertThatThrownBy(() -> userLoginService.verifyPhoneNo(phoneNo, "x" + code)).hasMessage("验证码错误或已过期");
        userLoginService.verifyPhoneNo(phoneNo, code);
        CaptchaVerifyReq req = new CaptchaVerifyReq();
        req.setPhoneNo(phoneNo);
        req.setCode(code);
        // The code still works for loginBySms after verifyPhoneNo accepted it, so verifying does
        // not use it up.
        assertThat(userLoginService.loginBySms(req).getUserId()).isEqualTo(user);

        // A timeout_at of 0 lies in the past, so the same code now counts as expired.
        jdbc.update("UPDATE notify_detail SET timeout_at = 0 WHERE id = ?", detail.get("id"));
        assertThatThrownBy(() -> userLoginService.verifyPhoneNo(phoneNo, code)).hasMessage("验证码错误或已过期");
    }

    @Test
    void consumerTimesOutExpiredSmsAndFailsUnsendableOnes() {
        String phoneNo = "2" + UUID.randomUUID().toString().replaceAll("\\D", "").substring(0, 10);
        userLoginService.sendPhoneVerifyCode(phoneNo);
        // An empty number is still queued without an error; it only fails when the consumer tries
        // to send it.
        userLoginService.sendPhoneVerifyCode("");
        // The code expires before the consumer runs, so it must end as TIMEOUT rather than being
        // sent.
        jdbc.update("UPDATE notify_detail SET timeout_at = 0 WHERE send_to = ?", phoneNo);
        consumer.consume();
        assertThat(jdbc.queryForObject("SELECT status FROM notify_detail WHERE send_to = ?", String.class, phoneNo)).isEqualTo("TIMEOUT");
        // containsOnly, because empty-number rows from other runs may also exist, and each of them
        // must be FAIL.
        assertThat(jdbc.queryForList("SELECT status FROM notify_detail WHERE send_to = ''", String.class)).containsOnly("FAIL");
    }

    @Test
    void routesRefuseWithoutLoginAndWithoutThePermission() throws Exception {
        // "{}" is sent as raw JSON text.
        post("/feedback/list", null, "{}").andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("请先登录"));
        post("/feedback/list", login(newUser(null)), "{}").andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("无权限"));
        // CORE:ADMIN alone is enough for this route.
        post("/feedback/list", login(newUser(null, "CORE:ADMIN")), "{}").andExpect(status().isOk());
    }

    @Test
    void startUpGrantsFollowTheFlagsAndAddNothingTwice() throws Exception {
        String grantSql = "SELECT COUNT(*) FROM role_permission rp JOIN role r ON r.id = rp.role_id JOIN permission p ON p.id = rp.permission_id"
                + " WHERE r.module_code = 'CORE' AND r.code = ? AND p.module_code = 'CORE' AND p.value = ?";
        for (CorePermissionCode code : CorePermissionCode.values()) {
            assertThat(jdbc.queryForObject("SELECT name FROM permission WHERE module_code = 'CORE' AND value = ?", String.class, code.getValue()))
                    .isEqualTo(code.getDefaultName());
            // A count of exactly 1 also shows the grant was not added twice.
            assertThat(jdbc.queryForObject(grantSql, Long.class, "ADMIN", code.getValue())).isEqualTo(code.isGrantToAdmin() ? 1 : 0);
            assertThat(jdbc.queryForObject(grantSql, Long.class, "SYSTEM", code.getValue())).isEqualTo(code.isGrantToSystem() ? 1 : 0);
        }
        // The three table counts are summed into one number, so any row added by a second run
        // changes it.
        String countSql = "SELECT (SELECT COUNT(*) FROM permission) + (SELECT COUNT(*) FROM role) + (SELECT COUNT(*) FROM role_permission)";
        Long before = jdbc.queryForObject(countSql, Long.class);
        // Startup has already run the initializer once; this second run is passed null arguments.
        initializer.run(null);
        assertThat(jdbc.queryForObject(countSql, Long.class)).isEqualTo(before);
    }
}
