/*
 * A plain CRUD service for log rows. All behaviour comes from AbstractEntityService; this class
 * only supplies the injected LoggerMapper through mapper().
 */
package com.quameria.api.modules.system.service.implement;

import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.mapper.LoggerMapper;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 日志
 */
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Service
public class LoggerServiceImplement extends AbstractEntityService<Logger, String> implements LoggerService {

    private final LoggerMapper mapper;

    /**
     * The base class runs every operation against the mapper returned here, so it must be the
     * Logger mapper.
     */
    @Override
    protected BaseMapper<Logger, String> mapper() {
        return mapper;
    }
}
