package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.spring.mapper.BaseMapper;

/**
 * 附件
 */
public interface AttachmentMapper extends BaseMapper<Attachment, String> {
}
