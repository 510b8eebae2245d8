CREATE TABLE IF NOT EXISTS `user` (
    `id` VARCHAR(64) PRIMARY KEY,
    `username` VARCHAR(64) NOT NULL UNIQUE,
    `password` VARCHAR(160) NOT NULL,
    `phone_no` VARCHAR(32) UNIQUE,
    `deactivated` BOOLEAN
);

CREATE TABLE IF NOT EXISTS `user_token` (
    `token` VARCHAR(64) PRIMARY KEY,
    `user_id` VARCHAR(64) NOT NULL,
    INDEX (`user_id`)
);

CREATE TABLE IF NOT EXISTS `role` (
    `id` VARCHAR(64) PRIMARY KEY,
    `module_code` VARCHAR(32) NOT NULL,
    `code` VARCHAR(64) NOT NULL,
    UNIQUE (`module_code`, `code`)
);

CREATE TABLE IF NOT EXISTS `permission` (
    `id` VARCHAR(64) PRIMARY KEY,
    `module_code` VARCHAR(32) NOT NULL,
    `value` VARCHAR(128) NOT NULL,
    `name` VARCHAR(128),
    UNIQUE (`module_code`, `value`)
);

CREATE TABLE IF NOT EXISTS `role_permission` (
    `role_id` VARCHAR(64) NOT NULL,
    `permission_id` VARCHAR(64) NOT NULL,
    PRIMARY KEY (`role_id`, `permission_id`)
);

CREATE TABLE IF NOT EXISTS `user_role` (
    `user_id` VARCHAR(64) NOT NULL,
    `role_id` VARCHAR(64) NOT NULL,
    PRIMARY KEY (`user_id`, `role_id`)
);

CREATE TABLE IF NOT EXISTS `gao_store_user` (
    `user_id` VARCHAR(64) PRIMARY KEY,
    `store_id` VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS `logger` (
    `id` VARCHAR(64) PRIMARY KEY,
    `module` VARCHAR(32),
    `action` VARCHAR(64),
    `level` VARCHAR(16),
    `result` TEXT,
    `exception` TEXT,
    `created_at` BIGINT
);

CREATE TABLE IF NOT EXISTS `article` (
    `id` VARCHAR(64) PRIMARY KEY,
    `content` TEXT
);

CREATE TABLE IF NOT EXISTS `attachment` (
    `id` VARCHAR(64) PRIMARY KEY,
    `biz_type` VARCHAR(32),
    `biz_id` VARCHAR(64),
    INDEX (`biz_type`, `biz_id`)
);

CREATE TABLE IF NOT EXISTS `feedback` (
    `id` VARCHAR(64) PRIMARY KEY,
    `user_id` VARCHAR(64),
    `ip` VARCHAR(64),
    `module` VARCHAR(64),
    `content_id` VARCHAR(64),
    `response_id` VARCHAR(64),
    `status` VARCHAR(16),
    `responded_at` BIGINT,
    `responded_by` VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS `notify` (
    `id` VARCHAR(64) PRIMARY KEY,
    `biz_type` VARCHAR(64),
    `biz_reminded_type` VARCHAR(64),
    `biz_reminded_id` VARCHAR(64),
    `args` TEXT,
    `created_by` VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS `notify_detail` (
    `id` VARCHAR(64) PRIMARY KEY,
    `notify_id` VARCHAR(64),
    `msg_type` VARCHAR(16),
    `template_id` VARCHAR(64),
    `subject` VARCHAR(255),
    `data` TEXT,
    `args` TEXT,
    `send_from` VARCHAR(255),
    `send_to` VARCHAR(255),
    `send_at` BIGINT,
    `retry` INT,
    `timeout_at` BIGINT,
    `result_desc` TEXT,
    `status` VARCHAR(16),
    INDEX (`status`),
    INDEX (`send_to`)
);

CREATE TABLE IF NOT EXISTS `multilingual` (
    `id` VARCHAR(64) PRIMARY KEY,
    `zh_cn` TEXT
);

CREATE TABLE IF NOT EXISTS `tag` (
    `id` VARCHAR(64) PRIMARY KEY,
    `owner_type` VARCHAR(32),
    `owner_id` VARCHAR(64),
    `zh_cn` VARCHAR(255),
    `name_lang_id` VARCHAR(64),
    INDEX (`owner_type`, `owner_id`)
);

CREATE TABLE IF NOT EXISTS `tag_apply` (
    `id` VARCHAR(64) PRIMARY KEY,
    `biz_type` VARCHAR(32),
    `biz_id` VARCHAR(64),
    `tag_id` VARCHAR(64),
    INDEX (`biz_type`, `biz_id`)
);
