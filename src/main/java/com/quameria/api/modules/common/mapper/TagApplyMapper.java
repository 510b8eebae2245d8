package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.TagApply;
import com.quameria.spring.mapper.BaseMapper;

/**
 * 标签应用
 */
public interface TagApplyMapper extends BaseMapper<TagApply, String> {
}
