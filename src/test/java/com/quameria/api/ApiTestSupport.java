/*
 * Base class that every API test here extends. It starts the whole application with MockMvc and
 * autowires the beans that tests reach directly: JDBC for seeding and checking rows, Jackson for
 * bodies and UserLoginService for tokens. Tests seed users with newUser, turn them into tokens
 * with login, then send HTTP calls through call or post. The setting "notify.queue.sms.cron=-"
 * uses the dash, which Spring's scheduling reads as a disabled cron.
 */
package com.quameria.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.user.service.UserLoginService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The whole program against MariaDB; the SMS consumer runs only when a test calls it.
 */
@SpringBootTest(properties = "notify.queue.sms.cron=-")
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    /**
     * Every user from newUser gets this same password, so login needs only the username.
     */
    protected static final String PASSWORD = "secret-1";

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected ObjectMapper jackson;
    @Autowired
    protected UserLoginService userLoginService;

    /**
     * A new user (username = id) with PASSWORD, hashed as the README's SQL does, holding the
     * given roles, each written "MODULE:CODE".
     */
    protected String newUser(String phoneNo, String... roles) {
        // A UUID with its dashes removed is 32 hex characters; it becomes both the primary key and
        // the login name.
        String id = UUID.randomUUID().toString().replace("-", "");
        // With a fixed salt of "ab12", the stored value is "ab12$" followed by the 64-character
        // SHA-256 hex of "ab12secret-1". phoneNo may be null.
        jdbc.update("INSERT INTO `user` (id, username, password, phone_no) VALUES (?, ?, CONCAT(?, '$', SHA2(CONCAT(?, ?), 256)), ?)",
                id, id, "ab12", "ab12", PASSWORD, phoneNo);
        for (String role : roles) {
            // "GAO:GLOBAL_MANAGER" splits into module "GAO" and code "GLOBAL_MANAGER". A role with
            // no colon fails at parts[1].
            String[] parts = role.split(":");
            jdbc.update("INSERT IGNORE INTO role (id, module_code, code) VALUES (REPLACE(UUID(), '-', ''), ?, ?)", parts[0], parts[1]);
            // The role is looked up by module and code, so it joins whichever role row the insert
            // above created or left in place.
            jdbc.update("INSERT INTO user_role (user_id, role_id) SELECT ?, id FROM role WHERE module_code = ? AND code = ?", id, parts[0], parts[1]);
        }
        return id;
    }

    protected String login(String username) {
        // Calls the service directly, so a refused login throws rather than returning an HTTP
        // error.
        return userLoginService.login(username, PASSWORD).getToken();
    }

    protected ResultActions call(MockHttpServletRequestBuilder request, String token, Object body) throws Exception {
        // With a null token no header is sent, and the request runs as anonymous.
        if (token != null) {
            request.header("Token", token);
        }
        if (body != null) {
            // A String body is sent as it is, for example "{}". Any other object is serialized by
            // Jackson. With a null body, no content type is set.
            request.contentType(MediaType.APPLICATION_JSON).content(body instanceof String text ? text : jackson.writeValueAsString(body));
        }
        return mvc.perform(request);
    }

    protected ResultActions post(String url, String token, Object body) throws Exception {
        return call(MockMvcRequestBuilders.post(url), token, body);
    }
}
