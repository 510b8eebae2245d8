/*
 * Keeps attachment bindings in step with a submitted list. It compares the ids already bound to a
 * business object with the ids sent, unbinds the ones not sent, binds the new ones, and writes one
 * update per changed row. Generic CRUD comes from AbstractEntityService through the mapper() hook.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.mapper.AttachmentMapper;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.java.TimiJava;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 附件
 */
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Service
public class AttachmentServiceImplement extends AbstractEntityService<Attachment, String> implements AttachmentService {

    private final AttachmentMapper mapper;

    @Override
    protected BaseMapper<Attachment, String> mapper() {
        return mapper;
    }

    @Override
    public void updateByBizId(Attachment.BizType bizType, String bizId, List<Attachment> attachmentList) {
        // A null list is treated as empty, which unbinds everything currently bound. Duplicate ids
        // collapse into one entry in the set.
        Set<String> idSet = TimiJava.defaultIfNull(attachmentList, List.<Attachment>of()).stream().map(Attachment::getId).collect(Collectors.toSet());
        Attachment example = new Attachment();
        example.setBizType(bizType);
        example.setBizId(bizId);
        // 解除不在列表中的附件
        for (Attachment attachment : mapper.selectAllByExample(example)) {
            // remove returns true for ids that are already bound, so those rows are left as they
            // are and drop out of the set. Example: bound {a, b}, sent {b, c}: a is unbound, b is
            // kept, and only c is left in the set to bind.
            if (!idSet.remove(attachment.getId())) {
                attachment.setBizType(null);
                attachment.setBizId(null);
                mapper.update(attachment);
            }
        }
        // 绑定新增的附件
        for (String id : idSet) {
            Attachment attachment = mapper.selectById(id);
            // An unknown id is skipped without failing the call. An attachment already bound to
            // another object is moved here, because its previous binding is overwritten.
            if (attachment != null) {
                attachment.setBizType(bizType);
                attachment.setBizId(bizId);
                mapper.update(attachment);
            }
        }
    }
}
