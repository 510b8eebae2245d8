/*
 * A scheduled sender for queued SMS notifications. On each cron tick it loads every SMS detail
 * that is still WAITING, moves each one to TIMEOUT, REMINDED or FAIL, and saves the row right
 * away. The cron is read from sms.cron on the notifyQueueConfig bean. The enable flag is checked
 * on every run, so turning it off stops sending without changing the schedule.
 */
package com.quameria.api.modules.common.task;

import com.e2ins.ms.notify.sms.SmsClient;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.common.config.NotifyQueueConfig;
import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.api.modules.common.mapper.NotifyDetailMapper;
import com.quameria.utils.Time;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 短信出站队列消费：按 notify.queue.sms.cron 发送等待中的短信
 */
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Component
public class NotifySmsQueueConsumer {

    private final ObjectMapper jackson;
    private final NotifyQueueConfig config;
    private final NotifyDetailMapper mapper;

    @Scheduled(cron = "#{@notifyQueueConfig.sms.cron}")
    public void consume() {
        NotifyQueueConfig.Sms sms = config.getSms();
        if (!sms.isEnable()) {
            return;
        }
        // A new client is built on each run from the values the config holds at that moment.
        SmsClient client = new SmsClient(sms.getAppId(), sms.getSign(), sms.getSecretId(), sms.getSecretKey());
        NotifyDetail example = new NotifyDetail();
        example.setMsgType(NotifyDetail.MsgType.SMS);
        example.setStatus(NotifyDetail.Status.WAITING);
        for (NotifyDetail detail : mapper.selectAllByExample(example)) {
            // A null timeoutAt never expires. An expired row is marked TIMEOUT without being sent.
            if (detail.getTimeoutAt() != null && detail.getTimeoutAt() < Time.now()) {
                detail.setStatus(NotifyDetail.Status.TIMEOUT);
            } else {
                try {
                    // args holds a JSON string array, the same form that sendPhoneVerifyCode
                    // writes. A parse error falls into the catch and marks the row FAIL, just like
                    // a send error.
                    client.send(detail.getSendTo(), detail.getTemplateId(), jackson.readValue(detail.getArgs(), String[].class));
                    detail.setStatus(NotifyDetail.Status.REMINDED);
                    detail.setSendAt(Time.now());
                } catch (Exception e) {
                    log.warn("send sms {} failed", detail.getId(), e);
                    detail.setStatus(NotifyDetail.Status.FAIL);
                    detail.setResultDesc(e.getMessage());
                }
            }
            // This runs on every branch, so no row fetched in this run stays WAITING. A failed row
            // is not sent again by this loop.
            mapper.update(detail);
        }
    }
}
