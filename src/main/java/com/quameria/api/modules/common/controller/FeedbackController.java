/*
 * Exposes feedback handling under /feedback: an open submit endpoint guarded by a captcha and a
 * limit of three calls per minute, plus list, detail, create, update and delete endpoints, each
 * requiring the matching core feedback permission. Every endpoint hands storage to
 * FeedbackService, and the JsonView on each response picks the Public or Admin field set.
 */
package com.quameria.api.modules.common.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.annotation.RequireCorePermission;
import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.modules.common.entity.Feedback;
import com.quameria.api.modules.common.service.FeedbackService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.CaptchaValid;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.CaptchaData;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.util.ResponseView;

import jakarta.validation.Valid;

import lombok.AllArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@AllArgsConstructor
@RestController
@RequestMapping("/feedback")
public class FeedbackController {

    /**
     * Both dependencies come in through the Lombok-generated constructor, since the fields are
     * final.
     */
    private final FeedbackService service;
    private final UserLoginService userLoginService;

    @AOPLog
    @JsonView(ResponseView.Public.class)
    @CaptchaValid // 需要验证码
    @RequestRateLimit(value = 3, inSeconds = 60) // 频率控制：1 分钟 3 次
    @PostMapping("/submit")
    public Feedback submit(@RequestBody @Valid CaptchaData<Feedback> req) {
        // The feedback body arrives wrapped in the captcha envelope, and only its data part is
        // stored.
        Feedback feedback = req.getData();
        // The IP is taken from the current request, so any ip value sent in the body is
        // overwritten.
        feedback.setIp(TimiSpring.getRequestIP()); // 记录提交 IP
        // When nobody is logged in, userId is not set here; the login user is looked up twice when
        // someone is.
        if (userLoginService.getLoginUser() != null) { // 记录用户
            feedback.setUserId(userLoginService.getLoginUser().getId());
        }
        service.create(feedback); // 创建反馈
        // The same instance passed to create is returned and serialized through the Public view.
        return feedback;
    }

    @JsonView(ResponseView.Admin.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.FEEDBACK_READ)
    @PostMapping("/list")
    public PageResult<Feedback> list(@RequestBody Page<Feedback> page) {
        return service.page(page);
    }

    @JsonView(ResponseView.Admin.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.FEEDBACK_READ)
    @PostMapping("/detail")
    public Feedback detail(@RequestParam String id) {
        return service.get(id);
    }

    @AOPLog
    @JsonView(ResponseView.Admin.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.FEEDBACK_CREATE)
    @PostMapping("/create")
    public Feedback create(@RequestBody Feedback feedback) {
        // Unlike submit, this path needs no captcha and records neither the request IP nor the
        // user id.
        service.create(feedback);
        return feedback;
    }

    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.FEEDBACK_UPDATE)
    @PostMapping("/update")
    public void update(@RequestBody Feedback feedback) {
        // The responder is always the current login user's id, replacing any respondedBy value in
        // the body.
        feedback.setRespondedBy(userLoginService.getRequireLoginUserId());
        service.update(feedback);
    }

    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.FEEDBACK_DELETE)
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        service.delete(id);
    }
}
