package com.prilalix;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"studio.security.mode=transition", "studio.security.default-owner=legacy"})
class TransitionModeTest {

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) throws Exception {
        TestHttp.freshStorage(registry);
    }

    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void aCallWithoutACredentialActsAsTheDefaultOwnerAndABadOneIsRefused() {
        TestHttp http = new TestHttp(port);
        String app = http.ok("create_application", Map.of("name", "Antiga")).get("applicationId").asText();
        assertThat(jdbc.queryForObject("SELECT owner_id FROM applications WHERE id = ?", String.class, app))
                .isEqualTo("legacy");
        assertThat(http.json("POST", "/mcp", "{}", "Authorization", "Bearer not-a-token").statusCode())
                .isEqualTo(401);
    }
}
