package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.Multilingual;
import com.quameria.spring.mapper.BaseMapper;

/**
 * 多语言
 */
public interface MultilingualMapper extends BaseMapper<Multilingual, String> {
}
