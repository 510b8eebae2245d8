package com.e2ins.ms.notify.sms;

import com.quameria.java.TimiJava;

import lombok.extern.slf4j.Slf4j;

/**
 * Stand-in for the SMS gateway's client. No SMS gateway can be reached here, so a send checks the
 * client's credentials and the message, then logs what it would have sent.
 */
@Slf4j
public class SmsClient {

    private final String appId;
    private final String sign;
    private final String secretId;
    private final String secretKey;

    public SmsClient(String appId, String sign, String secretId, String secretKey) {
        this.appId = appId;
        this.sign = sign;
        this.secretId = secretId;
        this.secretKey = secretKey;
    }

    /**
     * Sends one templated message; refuses when the client or the message is incomplete.
     */
    public void send(String phoneNo, String templateId, String[] args) {
        if (TimiJava.isEmpty(appId) || TimiJava.isEmpty(secretId) || TimiJava.isEmpty(secretKey)) {
            throw new IllegalStateException("sms client is not configured");
        }
        if (TimiJava.isEmpty(phoneNo) || TimiJava.isEmpty(templateId)) {
            throw new IllegalArgumentException("sms needs a phone number and a template");
        }
        log.info("SMS [{}] app {} to {}: template {} args {}", sign, appId, phoneNo, templateId, String.join(",", args));
    }
}
