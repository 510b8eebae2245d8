/*
 * Spring service for NotifyDetail that adds no behaviour of its own. All its operations come from
 * AbstractEntityService, and its only override returns the injected NotifyDetailMapper as the
 * mapper for that base class.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.api.modules.common.mapper.NotifyDetailMapper;
import com.quameria.api.modules.common.service.NotifyDetailService;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Service
public class NotifyDetailServiceImplement extends AbstractEntityService<NotifyDetail, String> implements NotifyDetailService {

    private final NotifyDetailMapper mapper;

    @Override
    protected BaseMapper<NotifyDetail, String> mapper() {
        return mapper;
    }
}
