package com.quameria.spring.bean;

import jakarta.validation.Valid;

import lombok.Data;

/**
 * Stand-in for the maker's captcha wrapper: the captcha issued by GET /captcha (its id and code)
 * around the request's data.
 */
@Data
public class CaptchaData<T> {

    private String captchaId;

    private String captcha;

    @Valid
    private T data;
}
