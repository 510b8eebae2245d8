/*
 * Binds properties under the notify.queue prefix into per-channel settings for mail, SMS, WeChat
 * and HTTP. Each channel extends Queue, which holds an enable flag and an outbound consumption
 * cron. Mail adds a default sender, and SMS adds SDK credentials plus nested captcha template
 * settings.
 */
package com.quameria.api.modules.common.config;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 通知队列配置
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "notify.queue")
public class NotifyQueueConfig {

    /**
     * Each channel is created up front, so its getter returns a non-null object with Queue
     * defaults even when no properties are set for it.
     */
    private Mail mail = new Mail();
    private Sms sms = new Sms();
    private Wechat wechat = new Wechat();
    private HTTP http = new HTTP();

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Mail extends Queue {

        /**
         * 默认发件人
         */
        private String defaultFrom;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Sms extends Queue {

        /**
         * 短信 SDK AppID
         */
        private String appId;

        /**
         * 短信签名
         */
        private String sign;

        /**
         * 短信 SDK SecretID
         */
        private String secretId;

        /**
         * 短信 SDK SecretKey
         */
        private String secretKey;

        /**
         * 验证码配置
         */
        private Captcha captcha;

        /**
         * Captcha has no default instance, so getCaptcha() returns null unless properties under
         * notify.queue.sms.captcha are bound.
         */
        @Data
        public static class Captcha {

            /**
             * 包含验证码变量的模板 ID
             */
            private String templateId;

            /**
             * 有效时间（单位：分钟）
             */
            private int ttlMinute;

            /**
             * 模版数组变量填充位置
             */
            private int argIndex;
        }
    }

    /**
     * Equality includes the inherited enable and cron, but toString prints no fields because
     * callSuper is not set for it.
     */
    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static class Wechat extends Queue {
    }

    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static class HTTP extends Queue {
    }

    /**
     * enable defaults to false, so a channel stays off unless configured. The default cron uses
     * six fields with seconds first and fires at seconds 0 and 30 of every minute.
     */
    @Data
    public static class Queue {

        /**
         * 启用
         */
        private boolean enable;

        /**
         * 出站队列消费计划
         */
        private String cron = "0/30 * * * * ?";
    }
}
