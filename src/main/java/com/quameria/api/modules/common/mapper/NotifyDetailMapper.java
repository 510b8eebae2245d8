/*
 * Mapper for NotifyDetail rows keyed by String ids, adding nothing beyond BaseMapper.
 */
package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.spring.mapper.BaseMapper;

public interface NotifyDetailMapper extends BaseMapper<NotifyDetail, String> {
}
