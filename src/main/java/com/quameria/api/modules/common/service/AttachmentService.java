package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.spring.service.BaseService;

import java.util.List;

/**
 * 附件
 */
public interface AttachmentService extends BaseService<Attachment, String> {

    /**
     * 绑定业务附件：列表中的附件绑定到该业务，其余已绑定的解除绑定
     *
     * @param bizType 业务类型
     * @param bizId 业务 ID
     * @param attachmentList 附件列表
     */
    void updateByBizId(Attachment.BizType bizType, String bizId, List<Attachment> attachmentList);
}
