/*
 * Tests that tags are scoped to stores. A member linked to a store through gao_store_user sees and
 * changes only its store's tags. A GAO:GLOBAL_MANAGER reaches every store. A tag's zhCN name is
 * stored in the multilingual table, referenced by name_lang_id. apply sets the complete list of
 * tags on one business record, given as bizType plus bizId. Store ids are new random UUIDs in each
 * test, so counts are not disturbed by tags that earlier tests left in the shared database.
 */
package com.quameria.api.modules.gao;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.ApiTestSupport;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class GaoTagControllerTest extends ApiTestSupport {

    /**
     * Store ids for this test only; no store row is inserted for them.
     */
    private String storeA;
    private String storeB;
    /**
     * The member and manager fields hold tokens, not user ids.
     */
    private String memberA;
    private String memberB;
    private String manager;

    @BeforeEach
    void setUp() {
        storeA = UUID.randomUUID().toString();
        storeB = UUID.randomUUID().toString();
        memberA = login(member(storeA));
        memberB = login(member(storeB));
        // The manager has no store link at all.
        manager = login(newUser(null, "CORE:ADMIN", "GAO:GLOBAL_MANAGER"));
    }

    private String member(String storeId) {
        // Each member also holds CORE:ADMIN, and the store link is written straight to the table.
        String user = newUser(null, "CORE:ADMIN");
        jdbc.update("INSERT INTO gao_store_user (user_id, store_id) VALUES (?, ?)", user, storeId);
        return user;
    }

    private String create(String token, String zhCN) throws Exception {
        String body = post("/gao/tag/create", token, Map.of("zhCN", zhCN)).andExpect(status().isOk())
                .andExpect(jsonPath("$.zhCN").value(zhCN)).andReturn().getResponse().getContentAsString();
        return jackson.readTree(body).get("id").asText();
    }

    private JsonNode listByBiz(String bizId) throws Exception {
        // Always reads as memberA, so the result holds only store A's tags; the check at 337
        // depends on this.
        return jackson.readTree(call(MockMvcRequestBuilders.get("/gao/tag/list/biz/id?bizType=GAO_CUSTOMER&bizId=" + bizId), memberA, null)
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    @Test
    void createListAndDetailStayInTheMembersStore() throws Exception {
        String id = create(memberA, "常客");
        create(memberB, "新客");
        // A total of 1 shows that memberB's tag is excluded. ownerId shows that a tag's owner is
        // its creator's store.
        post("/gao/tag/list", memberA, Map.of("size", 100)).andExpect(status().isOk())
                .andExpect(jsonPath("$.total").value(1))
                .andExpect(jsonPath("$.list[0].zhCN").value("常客"))
                .andExpect(jsonPath("$.list[0].ownerId").value(storeA));
        post("/gao/tag/detail?id=" + id, memberA, null).andExpect(status().isOk()).andExpect(jsonPath("$.zhCN").value("常客"));
    }

    @Test
    void aMemberIsRefusedAnotherStoresTagAndAGlobalManagerIsNot() throws Exception {
        String id = create(memberB, "外店");
        // Another store's tag gets the same "未找到标签" answer as a missing one, for detail, update,
        // delete and apply.
        post("/gao/tag/detail?id=" + id, memberA, null).andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("未找到标签"));
        post("/gao/tag/update", memberA, Map.of("id", id, "zhCN", "改名")).andExpect(jsonPath("$.message").value("未找到标签"));
        post("/gao/tag/delete?id=" + id, memberA, null).andExpect(jsonPath("$.message").value("未找到标签"));
        post("/gao/tag/apply", memberA, Map.of("bizType", "GAO_CUSTOMER", "bizId", "c1", "tagIdList", List.of(id)))
                .andExpect(jsonPath("$.message").value("未找到标签"));
        post("/gao/tag/detail?id=" + id, manager, null).andExpect(status().isOk()).andExpect(jsonPath("$.ownerId").value(storeB));
        // The manager can filter by any owner through equalsExample.
        post("/gao/tag/list", manager, Map.of("size", 1000, "equalsExample", Map.of("ownerId", storeB)))
                .andExpect(jsonPath("$.total").value(1));
        String bizId = UUID.randomUUID().toString();
        post("/gao/tag/apply", manager, Map.of("bizType", "GAO_CUSTOMER", "bizId", bizId, "tagIdList", List.of(id))).andExpect(status().isOk());
        // The manager applied store B's tag, so memberA's view of the record is empty while the
        // manager's view below lists it.
        assertThat(listByBiz(bizId)).isEmpty();
        call(MockMvcRequestBuilders.get("/gao/tag/list/biz/id?bizType=GAO_CUSTOMER&bizId=" + bizId), manager, null)
                .andExpect(jsonPath("$[0].id").value(id));
    }

    @Test
    void aNameIsUniqueInOneStoreOnlyAndRenamingToItsOwnNamePasses() throws Exception {
        String id = create(memberA, "会员");
        // A duplicate name in the same store is refused.
        post("/gao/tag/create", memberA, Map.of("zhCN", "会员")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("\u8be5\u6807\u7b7e\u540d\u79f0\u5df2\u5b58\u5728"));
        // The same name in store B passes, so uniqueness holds within one store only.
        create(memberB, "会员");
        String langId = jdbc.queryForObject("SELECT name_lang_id FROM tag WHERE id = ?", String.class, id);
        // Renaming to its own name passes, and the check below shows name_lang_id is unchanged.
        post("/gao/tag/update", memberA, Map.of("id", id, "zhCN", "会员")).andExpect(status().isOk());
        assertThat(jdbc.queryForObject("SELECT name_lang_id FROM tag WHERE id = ?", String.class, id)).isEqualTo(langId);
        post("/gao/tag/update", memberA, Map.of("id", id, "zhCN", "老会员")).andExpect(status().isOk());
        // A real rename rewrites zh_cn in the tag's existing multilingual row.
        assertThat(jdbc.queryForObject("SELECT m.zh_cn FROM tag t JOIN multilingual m ON m.id = t.name_lang_id WHERE t.id = ?", String.class, id))
                .isEqualTo("老会员");
        post("/gao/tag/detail?id=" + id, memberA, null).andExpect(jsonPath("$.zhCN").value("老会员"));
    }

    @Test
    void deleteRemovesTheTag() throws Exception {
        String id = create(memberA, "临时");
        post("/gao/tag/delete?id=" + id, memberA, null).andExpect(status().isOk());
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM tag WHERE id = ?", Long.class, id)).isZero();
    }

    @Test
    void applyKeepsAddsAndRemovesAndSkipsMissingTags() throws Exception {
        String bizId = UUID.randomUUID().toString();
        String one = create(memberA, "一");
        String two = create(memberA, "二");
        String three = create(memberA, "三");
        post("/gao/tag/apply", memberA, Map.of("bizType", "GAO_CUSTOMER", "bizId", bizId, "tagIdList", List.of(one, two)))
                .andExpect(status().isOk());
        // findValuesAsText collects every "id" field in the array.
        assertThat(listByBiz(bizId).findValuesAsText("id")).containsExactlyInAnyOrder(one, two);
        String keptApplyId = jdbc.queryForObject("SELECT id FROM tag_apply WHERE biz_id = ? AND tag_id = ?", String.class, bizId, two);

        // Going from [one, two] to [two, three, "missing"]: one is removed, three is added, and
        // the unknown id is skipped without an error.
        post("/gao/tag/apply", memberA, Map.of("bizType", "GAO_CUSTOMER", "bizId", bizId, "tagIdList", List.of(two, three, "missing")))
                .andExpect(status().isOk());
        call(MockMvcRequestBuilders.get("/gao/tag/list/biz/id?bizType=GAO_CUSTOMER&bizId=" + bizId), memberA, null)
                .andExpect(jsonPath("$[*].zhCN", containsInAnyOrder("二", "三")));
        // two keeps its tag_apply id, so an entry that is kept is not deleted and inserted again.
        assertThat(jdbc.queryForObject("SELECT id FROM tag_apply WHERE biz_id = ? AND tag_id = ?", String.class, bizId, two)).isEqualTo(keptApplyId);

        // An empty list removes every tag from the record.
        post("/gao/tag/apply", memberA, Map.of("bizType", "GAO_CUSTOMER", "bizId", bizId, "tagIdList", List.of())).andExpect(status().isOk());
        assertThat(listByBiz(bizId)).isEmpty();
    }
}
