package com.quameria.api.modules.system.mapper;

import com.quameria.api.modules.system.entity.Logger;
import com.quameria.spring.mapper.BaseMapper;

/**
 * 日志
 */
public interface LoggerMapper extends BaseMapper<Logger, String> {
}
