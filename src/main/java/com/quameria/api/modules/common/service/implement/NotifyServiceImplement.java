/*
 * Spring service for Notify with no behaviour of its own. All its operations come from
 * AbstractEntityService, and its single override returns the injected NotifyMapper as the mapper
 * for that base class.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.Notify;
import com.quameria.api.modules.common.mapper.NotifyMapper;
import com.quameria.api.modules.common.service.NotifyService;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Service
public class NotifyServiceImplement extends AbstractEntityService<Notify, String> implements NotifyService {

    private final NotifyMapper mapper;

    @Override
    protected BaseMapper<Notify, String> mapper() {
        return mapper;
    }
}
