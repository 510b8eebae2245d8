package com.quameria.api.modules.system.service;

import com.quameria.api.modules.system.entity.Logger;
import com.quameria.spring.service.BaseService;

/**
 * 日志
 */
public interface LoggerService extends BaseService<Logger, String> {
}
