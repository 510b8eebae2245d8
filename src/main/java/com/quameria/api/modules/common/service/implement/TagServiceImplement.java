/*
 * Maintains tags owned by a business entity, identified by ownerType plus ownerId, and the
 * TagApply rows that attach tags to other business records. Create and update check that the
 * Chinese name is unique within one owner, and store the name's multilingual entry id in
 * nameLangId. Attached tags are read by collecting tag ids from the TagApply rows for a record,
 * then loading those tags. apply reconciles the stored TagApply rows for one record against a
 * requested id list, deleting and inserting only the difference.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.Tag;
import com.quameria.api.modules.common.entity.TagApply;
import com.quameria.api.modules.common.mapper.TagApplyMapper;
import com.quameria.api.modules.common.mapper.TagMapper;
import com.quameria.api.modules.common.service.MultilingualService;
import com.quameria.api.modules.common.service.TagService;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 标签
 */
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Service
public class TagServiceImplement extends AbstractEntityService<Tag, String> implements TagService {

    private final TagMapper mapper;
    private final TagApplyMapper applyMapper;

    private final MultilingualService multilingualService;

    @Override
    protected BaseMapper<Tag, String> mapper() {
        return mapper;
    }

    /**
     * 创建标签
     * <br>
     * 传入 ownerType + ownerId 用于校验标签名称在相同业务实体中唯一
     *
     * @param tag 标签
     */
    @Override
    public void create(Tag tag) {
        // All four checks are needed because the uniqueness query uses the owner and the name, and
        // the name also becomes a multilingual entry.
        TimiException.required(tag, "not found tag");
        TimiException.required(tag.getZhCN(), "not found tag.zhCN");
        TimiException.required(tag.getOwnerType(), "not found ownerType");
        TimiException.required(tag.getOwnerId(), "not found ownerId");
        // A null allowed id means any existing tag with this owner and name rejects the create.
        checkZhCNUniqueInOwner(tag, null);
        tag.setNameLangId(multilingualService.create(tag.getZhCN()));
        super.create(tag);
    }

    /**
     * 修改标签
     * <br>
     * 归属实体不可修改
     *
     * @param tag 标签
     */
    @Override
    public void update(Tag tag) {
        TimiException.required(tag, "not found tag");
        TimiException.required(tag.getId(), "not found tag.id");
        Tag dbTag = get(tag.getId());
        TimiException.required(dbTag, "not found tag");
        // Owner fields are copied from the stored tag, so a caller cannot move a tag to another
        // owner, and the uniqueness check runs within the tag's real owner.
        tag.setOwnerType(dbTag.getOwnerType());
        tag.setOwnerId(dbTag.getOwnerId());
        // When zhCN is null the name is not checked or changed, and nameLangId stays whatever the
        // caller sent.
        if (tag.getZhCN() != null) {
            // Falling back to the stored nameLangId gives createIfDifferent the current entry to
            // compare against when the caller left it out.
            if (tag.getNameLangId() == null) {
                tag.setNameLangId(dbTag.getNameLangId());
            }
            // The tag's own id is allowed, so saving a tag under its current name passes the
            // check.
            checkZhCNUniqueInOwner(tag, tag.getId());
            tag.setNameLangId(multilingualService.createIfDifferent(tag.getNameLangId(), tag.getZhCN()));
        }
        super.update(tag);
    }

    /**
     * 查询多个标签
     *
     * @param idList 标签 ID 列表
     * @return 所有查询到的标签
     */
    @Override
    public List<Tag> listByIdList(Collection<String> idList) {
        // Ids are deduplicated through a HashSet before the query, so the result does not follow
        // the input order. A null collection throws in the HashSet constructor.
        return mapper.selectByIdList(new HashSet<>(idList));
    }

    /**
     * 查询业务标签
     *
     * @param bizType 业务类
     * @param bizId 业务 ID
     * @return 业务对应标签
     */
    @Override
    public List<Tag> listByBizType(TagApply.BizType bizType, String bizId) {
        return listByIdList(listApply(bizType, bizId).stream().map(TagApply::getTagId).toList());
    }

    /**
     * 应用标签
     *
     * @param bizType   业务类型
     * @param bizId     业务 ID
     * @param tagIdList 标签 ID 列表
     */
    @Override
    public void apply(TagApply.BizType bizType, String bizId, List<String> tagIdList) {
        // Example: stored rows exist for tags A and B, and the request is [B, C, C]. The set
        // becomes {B, C}. A's row is deleted, B is removed from the set and its row kept, and only
        // C is left to insert. A null list empties the set, so every stored row is deleted.
        LinkedHashSet<String> tagIdSet = new LinkedHashSet<>(tagIdList == null ? List.of() : tagIdList);
        for (TagApply apply : listApply(bizType, bizId)) {
            // A second stored row for the same tag finds the id already removed, so that duplicate
            // row is deleted.
            if (tagIdSet.remove(apply.getTagId())) {
                continue;
            }
            applyMapper.delete(apply.getId());
        }
        // Only ids that match an existing tag get a new TagApply row; unknown ids are dropped
        // without error.
        List<Tag> tagList = listByIdList(tagIdSet);
        for (Tag tag : tagList) {
            TagApply apply = new TagApply();
            apply.setBizType(bizType);
            apply.setBizId(bizId);
            apply.setTagId(tag.getId());
            applyMapper.insert(apply);
        }
    }

    private List<TagApply> listApply(TagApply.BizType bizType, String bizId) {
        TimiException.required(bizType, "not found bizType");
        TimiException.required(bizId, "not found bizId");
        TagApply example = new TagApply();
        example.setBizType(bizType);
        example.setBizId(bizId);
        // Matches on bizType and bizId, and both are required first, so a missing key fails
        // instead of running a broader query.
        return applyMapper.selectAllByExample(example);
    }

    private void checkZhCNUniqueInOwner(Tag tag, String allowedId) {
        Tag existed = mapper.selectByOwnerAndZhCN(tag.getOwnerType(), tag.getOwnerId(), tag.getZhCN());
        // Fails when another tag of the same owner already has this Chinese name. A match whose id
        // equals allowedId is the tag being updated and is accepted.
        TimiException.requiredTrue(existed == null || existed.getId().equals(allowedId), "\u8be5\u6807\u7b7e\u540d\u79f0\u5df2\u5b58\u5728");
    }
}
