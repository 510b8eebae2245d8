/*
 * Stores Chinese text as Multilingual rows and returns their ids. Rows are never edited here: a
 * changed text always produces a new row, so ids already referenced elsewhere keep pointing at the
 * old text.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.Multilingual;
import com.quameria.api.modules.common.mapper.MultilingualMapper;
import com.quameria.api.modules.common.service.MultilingualService;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 多语言
 */
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Service
public class MultilingualServiceImplement extends AbstractEntityService<Multilingual, String> implements MultilingualService {

    private final MultilingualMapper mapper;

    @Override
    protected BaseMapper<Multilingual, String> mapper() {
        return mapper;
    }

    @Override
    public String create(String zhCN) {
        Multilingual multilingual = new Multilingual();
        multilingual.setZhCN(zhCN);
        create(multilingual);
        // The id is read only after create(entity) returns, so this relies on that call to fill it
        // in.
        return multilingual.getId();
    }

    @Override
    public String createIfDifferent(String id, String zhCN) {
        // A null id and an id with no row both fall through to creating a new row. Objects.equals
        // also treats null text as equal to null text. Example: a row holding A with zhCN A
        // returns the same id, and with zhCN B returns a fresh id.
        Multilingual multilingual = id == null ? null : get(id);
        if (multilingual != null && Objects.equals(multilingual.getZhCN(), zhCN)) {
            return id;
        }
        return create(zhCN);
    }
}
