/*
 * Serves HTTP endpoints that list, read, create, update and delete store-scoped tags, and apply
 * them to business records, handing storage to TagService. Each endpoint checks whether the caller
 * holds the GAO global manager role. A caller without it is limited to tags whose owner type is
 * GAO_STORE and whose owner id is the store returned for the logged-in user. Detail, update,
 * delete and apply all call getStoreTag first, so its exception stops the request before
 * TagService changes anything.
 */
package com.quameria.api.modules.gao.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.annotation.RequireCorePermission;
import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.common.entity.Tag;
import com.quameria.api.modules.common.entity.TagApply;
import com.quameria.api.modules.common.service.TagService;
import com.quameria.api.modules.gao.bean.GaoRoleCode;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.user.service.RoleChecker;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.util.ResponseView;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 告氏标签管理
 */
@RestController
@RequestMapping("/gao/tag")
@RequiredArgsConstructor
public class GaoTagController {

    private final TagService service;
    private final RoleChecker roleChecker;
    /**
     * Supplies the logged-in user's store id, which becomes the owner id for callers who are not
     * global managers.
     */
    private final GaoStoreService storeService;

    /**
     * 分页搜索标签
     *
     * @param page 分页参数
     */
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.TAG_READ)
    @PostMapping("/list")
    public PageResult<Tag> list(@RequestBody Page<Tag> page) {
        TimiException.required(page, "未找到分页参数");
        // A missing example is replaced by an empty Tag so the owner filters can be set on it, and
        // owner type is forced to GAO_STORE whatever the client sent.
        page.setEqualsExample(TimiJava.defaultIfNull(page.getEqualsExample(), new Tag()));
        page.getEqualsExample().setOwnerType(Tag.OwnerType.GAO_STORE);
        // 查询当前门店标签
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            // Global managers keep the owner id they sent, so they can filter by any store or by
            // none.
            page.getEqualsExample().setOwnerId(storeService.getBelongIdByRequiredLoginUserId());
        }
        return service.page(page);
    }

    /**
     * 获取标签详情
     *
     * @param id 标签 ID
     */
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.TAG_READ)
    @PostMapping("/detail")
    public Tag detail(@RequestParam String id) {
        return getStoreTag(id);
    }

    /**
     * 新增标签
     *
     * @param tag 标签
     */
    @AOPLog
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.TAG_CREATE)
    @PostMapping("/create")
    public Tag create(@RequestBody Tag tag) {
        // Owner type is forced regardless of the request body; a non-global caller's owner id is
        // overwritten with their store, while a global manager's submitted owner id stays.
        tag.setOwnerType(Tag.OwnerType.GAO_STORE);
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            tag.setOwnerId(storeService.getBelongIdByRequiredLoginUserId());
        }
        service.create(tag);
        // The request object passed to create is what the caller gets back.
        return tag;
    }

    /**
     * 修改标签
     *
     * @param tag 标签
     */
    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.TAG_UPDATE)
    @PostMapping("/update")
    public void update(@RequestBody Tag tag) {
        // For a non-global caller a tag of another store throws here; an unknown id yields null,
        // which the next line rejects.
        var dbTag = getStoreTag(tag.getId());
        TimiException.required(dbTag, "未找到标签");
        // 禁止修改归属
        tag.setOwnerType(dbTag.getOwnerType());
        tag.setOwnerId(dbTag.getOwnerId());
        // 修改
        service.update(tag);
    }

    /**
     * 删除标签
     *
     * @param id 标签 ID
     */
    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.TAG_DELETE)
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        // The result is ignored; the call is made only so a tag outside the caller's store throws
        // before delete runs.
        getStoreTag(id);
        service.delete(id);
    }

    /**
     * 查询业务 ID 标签列表
     *
     * @param bizType 业务类型
     * @param bizId   业务 ID
     */
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.TAG_READ)
    @GetMapping("/list/biz/id")
    public List<Tag> listByBizType(@RequestParam TagApply.BizType bizType, @RequestParam String bizId) {
        List<Tag> tagList = service.listByBizType(bizType, bizId);
        // 非全局管理员仅返回当前门店标签
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            String storeId = storeService.getBelongIdByRequiredLoginUserId();
            // Filtering runs on the full fetched list; with tags owned by stores A and B and a
            // caller in store A, only A's tags are returned.
            tagList = tagList.stream().filter(tag -> tag.getOwnerType() == Tag.OwnerType.GAO_STORE
                    && Objects.equals(tag.getOwnerId(), storeId)).toList();
        }
        return tagList;
    }

    /**
     * 业务 ID 应用标签
     *
     * @param apply 标签应用参数
     */
    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.TAG_APPLY)
    @PostMapping("/apply")
    public void apply(@RequestBody TagApply apply) {
        // A null id list skips validation and reaches apply as null; otherwise every id must pass
        // getStoreTag, so one foreign id aborts the whole apply.
        if (apply.getTagIdList() != null) {
            for (var tagId : apply.getTagIdList()) {
                getStoreTag(tagId);
            }
        }
        service.apply(apply.getBizType(), apply.getBizId(), apply.getTagIdList());
    }

    /**
     * 获取标签，非全局管理员仅可获取当前门店标签
     *
     * @param id 标签 ID
     * @return 标签
     */
    private Tag getStoreTag(String id) {
        Tag tag = service.get(id);
        // A null tag is returned unchecked and callers decide how to treat it; the role and store
        // lookups repeat on every call, once per id in apply's loop.
        if (tag != null && !roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            boolean isStoreTag = tag.getOwnerType() == Tag.OwnerType.GAO_STORE
                    && Objects.equals(tag.getOwnerId(), storeService.getBelongIdByRequiredLoginUserId());
            // Passing null makes required throw the not-found message, so another store's tag is
            // reported exactly like a missing one.
            TimiException.required(isStoreTag ? tag : null, "未找到标签");
        }
        return tag;
    }
}
