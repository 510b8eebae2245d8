/*
 * Covers the feedback endpoints over HTTP. Before each test, setUp creates a new CORE:ADMIN user
 * and logs it in. Public submissions need a captcha from GET /captcha; its JSON carries both the
 * captchaId and the answer under "captcha", so tests can reply correctly or deliberately wrongly.
 * Each test checks the JSON responses and also reads the feedback, article, attachment and logger
 * tables directly. Those tables keep rows from earlier tests, so list checks use hasItem.
 */
package com.quameria.api.modules.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.ApiTestSupport;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class FeedbackControllerTest extends ApiTestSupport {

    /**
     * The admin's user id, which later appears as respondedBy.
     */
    private String admin;
    private String adminToken;

    @BeforeEach
    void setUp() {
        admin = newUser(null, "CORE:ADMIN");
        adminToken = login(admin);
    }

    /**
     * Sent without a token, since an anonymous caller needs a captcha as well.
     */
    private JsonNode captcha() throws Exception {
        return jackson.readTree(mvc.perform(MockMvcRequestBuilders.get("/captcha")).andReturn().getResponse().getContentAsString());
    }

    /**
     * Submit wraps the feedback data in the captcha pair, while create takes the data bare. Map.of
     * rejects null values, so the code passed here must not be null.
     */
    private Map<String, Object> submitBody(JsonNode captcha, String code, String text) {
        return Map.of("captchaId", captcha.get("captchaId").asText(), "captcha", code,
                "data", Map.of("module", "order", "content", Map.of("content", text)));
    }

    /**
     * Returns the new feedback id read from the response JSON.
     */
    private String createFeedback(String text) throws Exception {
        String body = post("/feedback/create", adminToken, Map.of("module", "order", "content", Map.of("content", text)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return jackson.readTree(body).get("id").asText();
    }

    /**
     * The id goes in the query string of a POST with no body.
     */
    private JsonNode detail(String id) throws Exception {
        return jackson.readTree(post("/feedback/detail?id=" + id, adminToken, null)
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    @Test
    void submitStoresAnonymousFeedbackAsPending() throws Exception {
        JsonNode captcha = captcha();
        // The call has no token, so the feedback is stored with no user.
        String body = post("/feedback/submit", null, submitBody(captcha, captcha.get("captcha").asText(), "slow delivery"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("PENDING"))
                .andExpect(jsonPath("$.content.content").value("slow delivery"))
                .andExpect(jsonPath("$.ip").doesNotExist())
                .andReturn().getResponse().getContentAsString();
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM feedback WHERE id = ?", jackson.readTree(body).get("id").asText());
        assertThat(row.get("ip")).isEqualTo("127.0.0.1");
        assertThat(row.get("user_id")).isNull();
        // The text lives in a separate article row, referenced by content_id.
        assertThat(row.get("content_id")).isNotNull();
    }

    @Test
    void submitRefusesWrongAndReusedCaptcha() throws Exception {
        JsonNode captcha = captcha();
        post("/feedback/submit", adminToken, submitBody(captcha, "wrong", "a"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("captcha is wrong or used"));
        JsonNode fresh = captcha();
        post("/feedback/submit", adminToken, submitBody(fresh, fresh.get("captcha").asText(), "b")).andExpect(status().isOk());
        // The same pair is refused on a second use with the same message as a wrong code.
        post("/feedback/submit", adminToken, submitBody(fresh, fresh.get("captcha").asText(), "c"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("captcha is wrong or used"));
    }

    @Test
    void submitRefusesTheFourthCallInAMinuteAndRecordsTheUser() throws Exception {
        // A new user, so no earlier submissions count toward this user's limit.
        String user = newUser(null);
        String token = login(user);
        for (int i = 0; i < 3; i++) {
            JsonNode captcha = captcha();
            post("/feedback/submit", token, submitBody(captcha, captcha.get("captcha").asText(), "n" + i)).andExpect(status().isOk());
        }
        JsonNode captcha = captcha();
        post("/feedback/submit", token, submitBody(captcha, captcha.get("captcha").asText(), "n3"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("too many requests, try again later"));
        // A count of 3 shows that the refused fourth call stored nothing. It also shows the user
        // id was taken from the token.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM feedback WHERE user_id = ?", Long.class, user)).isEqualTo(3);
    }

    @Test
    void createThenDetailAndListShowTheContent() throws Exception {
        String id = createFeedback("broken link");
        assertThat(detail(id).get("content").get("content").asText()).isEqualTo("broken link");
        assertThat(detail(id).get("status").asText()).isEqualTo("PENDING");
        // size 1000 with the module filter; hasItem is used because other tests' "order" feedback
        // can also be listed.
        post("/feedback/list", adminToken, Map.of("size", 1000, "equalsExample", Map.of("module", "order")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.list[*].id", hasItem(id)))
                .andExpect(jsonPath("$.list[*].content.content", hasItem("broken link")));
        // Exactly one log entry is written, and its result holds the new feedback id.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM logger WHERE action = 'COMMON_FEEDBACK_CREATE' AND result = ?", Long.class, id)).isEqualTo(1);
    }

    @Test
    void updateFirstReplyCreatesTheResponseAndALaterEditKeepsItsTime() throws Exception {
        String id = createFeedback("question");
        JsonNode first = detail(id);
        // This update supplies a response for the first time and also changes module from "order"
        // to "pay".
        post("/feedback/update", adminToken, Map.of("id", id, "module", "pay", "content", Map.of("content", "question"),
                "response", Map.of("content", "answer"))).andExpect(status().isOk());
        JsonNode replied = detail(id);
        assertThat(replied.get("status").asText()).isEqualTo("REPLIED");
        assertThat(replied.get("module").asText()).isEqualTo("pay");
        assertThat(replied.get("respondedBy").asText()).isEqualTo(admin);
        assertThat(replied.get("response").get("content").asText()).isEqualTo("answer");
        // The same contentId means the question article was updated in place, not replaced.
        assertThat(replied.get("contentId").asText()).isEqualTo(first.get("contentId").asText());

        // No module in this body; the check below shows a missing field keeps its stored value
        // ("pay").
        post("/feedback/update", adminToken, Map.of("id", id, "content", Map.of("content", "question?"),
                "response", Map.of("content", "better answer"))).andExpect(status().isOk());
        JsonNode edited = detail(id);
        // The response article and its time are kept on a later edit; only the texts change.
        assertThat(edited.get("responseId").asText()).isEqualTo(replied.get("responseId").asText());
        assertThat(edited.get("respondedAt").asLong()).isEqualTo(replied.get("respondedAt").asLong());
        assertThat(edited.get("module").asText()).isEqualTo("pay");
        assertThat(edited.get("content").get("content").asText()).isEqualTo("question?");
        assertThat(edited.get("response").get("content").asText()).isEqualTo("better answer");
    }

    @Test
    void articleAttachmentsAreBoundAndUnboundByTheList() throws Exception {
        String attachment = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO attachment (id) VALUES (?)", attachment);
        // No module is given, and the status is not checked; the id is read from the body
        // directly.
        String body = post("/feedback/create", adminToken, Map.of("content", Map.of("content", "see file",
                "attachmentList", List.of(Map.of("id", attachment))))).andReturn().getResponse().getContentAsString();
        String id = jackson.readTree(body).get("id").asText();
        String contentId = detail(id).get("contentId").asText();
        assertThat(jdbc.queryForMap("SELECT biz_type, biz_id FROM attachment WHERE id = ?", attachment))
                .containsEntry("biz_type", "ARTICLE").containsEntry("biz_id", contentId);
        // An empty attachmentList unbinds what was there, so the list sent replaces the stored
        // set.
        post("/feedback/update", adminToken, Map.of("id", id, "content", Map.of("content", "no file", "attachmentList", List.of())))
                .andExpect(status().isOk());
        assertThat(jdbc.queryForMap("SELECT biz_type, biz_id FROM attachment WHERE id = ?", attachment))
                .containsEntry("biz_type", null).containsEntry("biz_id", null);
    }

    @Test
    void deleteRemovesTheFeedbackAndItsArticles() throws Exception {
        String id = createFeedback("to remove");
        // A reply is added first, so that a response article exists and its deletion can be
        // checked.
        post("/feedback/update", adminToken, Map.of("id", id, "content", Map.of("content", "to remove"),
                "response", Map.of("content", "ok"))).andExpect(status().isOk());
        // The article ids are read before the delete, because they cannot be read afterwards.
        JsonNode feedback = detail(id);
        post("/feedback/delete?id=" + id, adminToken, null).andExpect(status().isOk());
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM feedback WHERE id = ?", Long.class, id)).isZero();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM article WHERE id IN (?, ?)", Long.class,
                feedback.get("contentId").asText(), feedback.get("responseId").asText())).isZero();
    }
}
