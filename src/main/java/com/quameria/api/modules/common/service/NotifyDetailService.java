/*
 * Service contract for NotifyDetail keyed by String, adding nothing to BaseService.
 */
package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.spring.service.BaseService;

public interface NotifyDetailService extends BaseService<NotifyDetail, String> {
}
