package com.quameria.spring.aspect;

import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.bean.CaptchaData;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the maker's captcha: GET /captcha gives a client a captcha id and its code in
 * plain JSON (no image), and a method marked {@code @CaptchaValid} accepts each captcha once.
 */
@Order(2)
@Aspect
@RestController
public class CaptchaValidAspect {

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    @GetMapping("/captcha")
    public Map<String, String> issue() {
        String id = UUID.randomUUID().toString();
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(id, code);
        return Map.of("captchaId", id, "captcha", code);
    }

    @Before("@annotation(com.quameria.spring.annotation.CaptchaValid)")
    public void check(JoinPoint point) {
        for (Object arg : point.getArgs()) {
            if (arg instanceof CaptchaData<?> data) {
                // Any attempt uses the captcha up, right or wrong.
                String code = data.getCaptchaId() == null ? null : codes.remove(data.getCaptchaId());
                TimiException.requiredTrue(code != null && code.equals(data.getCaptcha()), "captcha is wrong or used");
                return;
            }
        }
        throw new TimiException("captcha is required");
    }
}
