package com.e2ins.ms.notify.vo.sms;

import lombok.Data;

/**
 * Stand-in for the notify service's SMS verify request: a phone number and the code sent to it.
 */
@Data
public class CaptchaVerifyReq {

    private String phoneNo;

    private String code;
}
