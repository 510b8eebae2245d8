package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.Notify;
import com.quameria.spring.mapper.BaseMapper;

/**
 * 提醒通知单
 */
public interface NotifyMapper extends BaseMapper<Notify, String> {
}
