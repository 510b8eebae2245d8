package com.quameria.api.modules.common.entity;

import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 多语言文本
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Multilingual extends UUIDEntity {

    /** 中文 */
    private String zhCN;
}
