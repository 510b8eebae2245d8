package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.Tag;
import com.quameria.spring.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 标签
 */
public interface TagMapper extends BaseMapper<Tag, String> {

    /**
     * Callers in TagServiceImplement pass a deduplicated set; returns only tags that exist, so
     * unknown ids are dropped.
     */
    List<Tag> selectByIdList(Collection<String> idList);

    /**
     * 查询相同业务实体中相同中文名的标签
     * @param ownerType 归属类型
     * @param ownerId 归属实体
     * @param zhCN 中文名
     * @return 标签
     */
    Tag selectByOwnerAndZhCN(@Param("ownerType") Tag.OwnerType ownerType,
                             @Param("ownerId") String ownerId,
                             @Param("zhCN") String zhCN);
}
