/*
 * Service contract for Notify keyed by String, adding nothing to BaseService.
 */
package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.Notify;
import com.quameria.spring.service.BaseService;

public interface NotifyService extends BaseService<Notify, String> {
}
