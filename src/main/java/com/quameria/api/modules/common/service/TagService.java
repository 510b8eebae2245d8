package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.Tag;
import com.quameria.api.modules.common.entity.TagApply;
import com.quameria.spring.service.BaseService;

import java.util.Collection;
import java.util.List;

/**
 * 标签
 */
public interface TagService extends BaseService<Tag, String> {
    /**
     * 查询多个标签
     *
     * @param idList 标签 ID 列表
     * @return 所有查询到的标签
     */
    List<Tag> listByIdList(Collection<String> idList);

    /**
     * 查询业务标签
     *
     * @param bizType 业务类
     * @param bizId 业务 ID
     * @return 业务对应标签
     */
    List<Tag> listByBizType(TagApply.BizType bizType, String bizId);

    /**
     * 应用标签
     *
     * @param bizType 业务类型
     * @param bizId 业务 ID
     * @param tagIdList 标签 ID 列表
     */
    void apply(TagApply.BizType bizType, String bizId, List<String> tagIdList);
}
