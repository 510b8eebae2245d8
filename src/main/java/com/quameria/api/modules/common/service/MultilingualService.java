package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.Multilingual;
import com.quameria.spring.service.BaseService;

/**
 * 多语言
 */
public interface MultilingualService extends BaseService<Multilingual, String> {

    /**
     * 创建多语言文本
     *
     * @param zhCN 中文
     * @return 多语言 ID
     */
    String create(String zhCN);

    /**
     * 文本不同时创建新的多语言文本
     *
     * @param id 当前多语言 ID
     * @param zhCN 中文
     * @return 文本未变时为原 ID，否则为新 ID
     */
    String createIfDifferent(String id, String zhCN);
}
