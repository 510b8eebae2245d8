package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.Feedback;
import com.quameria.spring.mapper.BaseMapper;

/**
 * 反馈
 */
public interface FeedbackMapper extends BaseMapper<Feedback, String> {
}
