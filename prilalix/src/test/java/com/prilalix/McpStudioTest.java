/*
 * Exercises the modelling tools end to end over MCP Streamable HTTP on /mcp and over the REST
 * routes, with the server in its default open mode. In that mode calls without a credential act
 * for the default owner, stored as "local". The tests share one storage and one owner, so each
 * test creates its own application under a distinct name; application names are unique per owner
 * without regard to case. TestHttp.ok calls a tool and returns its result fields, refused returns
 * the error code of a refused call, and call returns the whole tool result. JdbcTemplate reads
 * stored rows and seeds records directly, and UnitOfWork is checked for rollback.
 */
package com.prilalix;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.prilalix.application.port.out.UnitOfWork;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The modelling surface over Streamable HTTP and REST, in the default open mode. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class McpStudioTest {

    /**
     * Static because the dynamic property source runs before the context and any instance exist.
     * The first test checks that the file was created at startup.
     */
    static Path storagePath;

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) throws IOException {
        storagePath = TestHttp.freshStorage(registry);
    }

    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    UnitOfWork unitOfWork;

    TestHttp http;

    /**
     * A new client per test keeps no state from earlier tests.
     */
    @BeforeEach
    void client() {
        http = new TestHttp(port);
    }

    private String newApplication(String name) {
        return http.ok("create_application", Map.of("name", name)).get("applicationId").asText();
    }

    private String id(JsonNode node, String key) {
        return node.get(key).asText();
    }

    /**
     * Writes a record row straight into the store, bypassing the tools, so compatibility checks
     * and enum deactivation see existing data. values_json is keyed by field id, and an enum field
     * holds the enum value id. The nanoTime suffix keeps record ids distinct.
     */
    private void storeRecord(String applicationId, String entityId, String valuesJson) {
        jdbc.update("INSERT INTO records (record_id, application_id, entity_id, values_json, created_at, updated_at)"
                        + " VALUES (?, ?, ?, ?, '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z')",
                "rec_" + System.nanoTime(), applicationId, entityId, valuesJson);
    }

    @Test
    void startsWithItsStorageAndListsTwentyFiveTools() {
        assertThat(storagePath).exists();
        // initialize echoes a protocol version the server supports. An unknown requested version
        // is answered with the server's own version instead of an error.
        JsonNode init = http.rpc("/mcp", "initialize", Map.of("protocolVersion", "2025-03-26")).get("result");
        assertThat(init.get("protocolVersion").asText()).isEqualTo("2025-03-26");
        assertThat(init.at("/serverInfo/name").asText()).isEqualTo("mcp-studio");
        assertThat(http.rpc("/mcp", "initialize", Map.of("protocolVersion", "1999-01-01"))
                .at("/result/protocolVersion").asText()).isEqualTo("2025-06-18");
        // ping answers with an empty result object.
        assertThat(http.rpc("/mcp", "ping", null).get("result").isEmpty()).isTrue();

        JsonNode tools = http.rpc("/mcp", "tools/list", null).at("/result/tools");
        // Twenty-five tools are listed. The input schema of create_field requires exactly four
        // arguments, in the order shown, and its type enum includes TIME.
        assertThat(tools).hasSize(25);
        JsonNode createField = tools.findParents("name").stream()
                .filter(tool -> tool.get("name").asText().equals("create_field")).findFirst().orElseThrow();
        assertThat(createField.at("/inputSchema/required").toString())
                .isEqualTo("[\"applicationId\",\"entityId\",\"name\",\"type\"]");
        assertThat(createField.at("/inputSchema/properties/type/enum").toString()).contains("\"TIME\"");
    }

    @Test
    void refusesBadCallsAsToolErrors() {
        String app = newApplication("Refusals");
        // An unknown tool comes back as a tool result carrying INVALID_ARGUMENT rather than as a
        // JSON-RPC error.
        assertThat(http.refused("no_such_tool", Map.of())).isEqualTo("INVALID_ARGUMENT");
        // An argument the tool does not declare is refused, and its name is listed under
        // details.unknownArguments.
        JsonNode unknown = http.call("get_application", Map.of("applicationId", app, "colour", "x"));
        assertThat(unknown.at("/structuredContent/details/unknownArguments/0").asText()).isEqualTo("colour");
        // The text content of a refusal is the error code, a colon, and the message, here for a
        // missing required argument.
        assertThat(http.call("create_entity", Map.of("applicationId", app)).at("/content/0/text").asText())
                .isEqualTo("INVALID_ARGUMENT: the argument 'name' is required");
        // A number where an id string is expected is refused as INVALID_ARGUMENT.
        assertThat(http.refused("create_entity", Map.of("applicationId", 42, "name", "X")))
                .isEqualTo("INVALID_ARGUMENT");
        // A missing application marks the result with isError, and its text starts with
        // APPLICATION_NOT_FOUND.
        JsonNode missing = http.call("get_application", Map.of("applicationId", "app_missing"));
        assertThat(missing.get("isError").asBoolean()).isTrue();
        assertThat(missing.at("/content/0/text").asText()).startsWith("APPLICATION_NOT_FOUND: ");
    }

    @Test
    void createsListsAndDescribesApplications() {
        JsonNode created = http.ok("create_application", Map.of("name", "Vendas", "description", "Carros"));
        String app = id(created, "applicationId");
        assertThat(created.get("state").asText()).isEqualTo("DRAFT");
        // The stored owner is "local", the owner used for calls without a credential in open mode.
        assertThat(jdbc.queryForObject("SELECT owner_id FROM applications WHERE id = ?", String.class, app))
                .isEqualTo("local");
        // The duplicate check ignores surrounding spaces and case, so " vendas " collides with
        // "Vendas".
        assertThat(http.refused("create_application", Map.of("name", " vendas "))).isEqualTo("DUPLICATE_APPLICATION_NAME");

        assertThat(http.ok("get_application", Map.of("applicationId", app)).get("name").asText()).isEqualTo("Vendas");
        assertThat(http.ok("list_applications", Map.of()).get("applications").findValuesAsText("applicationId"))
                .contains(app);

        String entity = id(http.ok("create_entity", Map.of("applicationId", app, "name", "Venda")), "entityId");
        http.ok("create_field", Map.of("applicationId", app, "entityId", entity, "name", "valor", "type", "MONEY"));
        http.ok("create_field", Map.of("applicationId", app, "entityId", entity, "name", "antigo", "type", "STRING"));
        // The field velho is created and deactivated at once, so the describe calls below can show
        // how inactive elements are handled.
        http.ok("deactivate_field", Map.of("applicationId", app, "fieldId",
                id(http.ok("create_field", Map.of("applicationId", app, "entityId", entity, "name", "velho",
                        "type", "DATE")), "fieldId")));

        String draft = http.ok("describe_application", Map.of("applicationId", app)).get("structure").asText();
        // The draft description lists each entity with its id and each field with its type, and
        // leaves inactive fields out.
        assertThat(draft).contains("Entity Venda [" + entity + "]", "valor: MONEY").doesNotContain("velho");
        // With includeInactive, inactive fields are shown and marked INACTIVE.
        assertThat(http.ok("describe_application", Map.of("applicationId", app, "includeInactive", true))
                .get("structure").asText()).contains("velho: DATE", "INACTIVE");
        // Before any publication the published stage has no entities. The stage argument is read
        // without regard to case, as "published" and "PUBLISHED" both work.
        JsonNode published = http.ok("describe_application", Map.of("applicationId", app, "stage", "published"));
        assertThat(published.get("stage").asText()).isEqualTo("PUBLISHED");
        assertThat(published.get("structure").asText()).doesNotContain("Entity");

        http.ok("publish_application", Map.of("applicationId", app));
        assertThat(http.ok("describe_application", Map.of("applicationId", app, "stage", "PUBLISHED"))
                .get("structure").asText()).contains("valor: MONEY");
        // After publishing, the application reports its runtime endpoint as
        // /run/<applicationId>/mcp.
        assertThat(http.ok("get_application", Map.of("applicationId", app)).get("mcpEndpoint").asText())
                .endsWith("/run/" + app + "/mcp");
    }

    @Test
    void aMissingApplicationIdPointsAtTheCallersApplications() {
        // This class's other tests create applications for the same default owner.
        newApplication("Pointer");
        // Without an applicationId the refusal lists the caller's applications under
        // details.available. Other tests add more, so the assertion only checks that the one made
        // here is included.
        JsonNode result = http.call("validate_application", Map.of());
        assertThat(result.at("/structuredContent/code").asText()).isEqualTo("INVALID_ARGUMENT");
        assertThat(result.at("/structuredContent/details/available").findValuesAsText("name")).contains("Pointer");
    }

    @Test
    void modelsEntitiesFieldsEnumsRelationsAndRules() {
        String app = newApplication("Barbearia");
        String client = id(http.ok("create_entity", Map.of("applicationId", app, "name", "Cliente")), "entityId");
        String booking = id(http.ok("create_entity", Map.of("applicationId", app, "name", "Agendamento",
                "crudEnabled", false)), "entityId");
        // Updating an entity keeps its id. The duplicate check then compares against the new name,
        // without regard to case.
        JsonNode renamed = http.ok("update_entity", Map.of("applicationId", app, "entityId", client,
                "name", "Pessoa", "description", "Quem agenda"));
        assertThat(renamed.get("entityId").asText()).isEqualTo(client);
        assertThat(http.refused("create_entity", Map.of("applicationId", app, "name", "pessoa")))
                .isEqualTo("DUPLICATE_ENTITY_NAME");

        String status = id(http.ok("create_enum", Map.of("applicationId", app, "name", "Status")), "enumId");
        // The label is optional, as the second value has only a code. Updating a value can move
        // its position, and the new position is returned.
        String active = id(http.ok("add_enum_value", Map.of("applicationId", app, "enumId", status,
                "code", "ATIVO", "label", "Ativo")), "enumValueId");
        String cancelled = id(http.ok("add_enum_value", Map.of("applicationId", app, "enumId", status,
                "code", "CANCELADO")), "enumValueId");
        assertThat(http.ok("update_enum_value", Map.of("applicationId", app, "enumId", status,
                "enumValueId", active, "label", "Em vigor", "position", 5)).get("position").asInt()).isEqualTo(5);
        // Enum value codes are unique within the enum without regard to case.
        assertThat(http.refused("add_enum_value", Map.of("applicationId", app, "enumId", status, "code", "ativo")))
                .isEqualTo("DUPLICATE_ENUM_VALUE_CODE");
        // Renaming an enum keeps its values, so both values are still present.
        assertThat(http.ok("update_enum", Map.of("applicationId", app, "enumId", status, "name", "Situacao"))
                .get("values")).hasSize(2);

        // One field per scalar type, kept by type name in a LinkedHashMap, so the rule below can
        // pick fields by type.
        Map<String, String> fields = new java.util.LinkedHashMap<>();
        for (String type : List.of("STRING", "INTEGER", "DECIMAL", "MONEY", "BOOLEAN", "DATE", "TIME", "DATETIME")) {
            fields.put(type, id(http.ok("create_field", Map.of("applicationId", app, "entityId", booking,
                    "name", "f_" + type.toLowerCase(), "type", type)), "fieldId"));
        }
        fields.put("ENUM", id(http.ok("create_field", Map.of("applicationId", app, "entityId", booking,
                "name", "situacao", "type", "ENUM", "enumId", status)), "fieldId"));
        // An ENUM field without enumId is refused, and so is maxLength on a BOOLEAN field, both
        // with INVALID_VALIDATION_RULE.
        assertThat(http.refused("create_field", Map.of("applicationId", app, "entityId", booking,
                "name", "sem", "type", "ENUM"))).isEqualTo("INVALID_VALIDATION_RULE");
        assertThat(http.refused("create_field", Map.of("applicationId", app, "entityId", booking,
                "name", "flag", "type", "BOOLEAN", "maxLength", 3))).isEqualTo("INVALID_VALIDATION_RULE");

        JsonNode name = http.ok("create_field", Map.of("applicationId", app, "entityId", client, "name", "nome",
                "type", "STRING", "required", true, "unique", true, "minLength", 2, "maxLength", 80));
        assertThat(name.get("maxLength").asInt()).isEqualTo(80);
        // Listing a constraint in unset removes it, while the other arguments of the same call are
        // still applied.
        JsonNode unset = http.ok("update_field", Map.of("applicationId", app, "fieldId", id(name, "fieldId"),
                "maxLength", 100, "unset", List.of("minLength")));
        assertThat(unset.has("minLength")).isFalse();
        assertThat(unset.get("maxLength").asInt()).isEqualTo(100);
        // Changing the type to INTEGER drops the string-only maxLength and accepts min, which is
        // returned as the text "1". The field stays on its entity.
        JsonNode retyped = http.ok("update_field", Map.of("applicationId", app, "fieldId", id(name, "fieldId"),
                "type", "INTEGER", "min", 1));
        assertThat(retyped.get("type").asText()).isEqualTo("INTEGER");
        assertThat(retyped.has("maxLength")).isFalse();
        assertThat(retyped.get("min").asText()).isEqualTo("1");
        assertThat(retyped.get("entityId").asText()).isEqualTo(client);

        String relation = id(http.ok("create_relation", Map.of("applicationId", app, "sourceEntityId", booking,
                "targetEntityId", client, "name", "cliente", "type", "MANY_TO_ONE")), "relationId");
        // A relation may not take the name of a field on its source entity, so fields and
        // relations share one name space per entity.
        assertThat(http.refused("create_relation", Map.of("applicationId", app, "sourceEntityId", booking,
                "targetEntityId", client, "name", "f_string", "type", "MANY_TO_ONE")))
                .isEqualTo("DUPLICATE_RELATION_NAME");
        assertThat(http.ok("update_relation", Map.of("applicationId", app, "relationId", relation,
                "required", true)).get("required").asBoolean()).isTrue();

        // With quantifier NONE, no other booking may match both predicates: the same client, and
        // intersecting intervals. Each interval is the DATETIME field as its start with the
        // INTEGER field as its duration. The condition compares the enum field with a value code.
        JsonNode rule = http.ok("create_rule", Map.of("applicationId", app, "entityId", booking,
                "name", "um_por_horario", "quantifier", "NONE",
                "predicates", List.of(
                        Map.of("kind", "EQUAL", "candidate", relation, "target", relation),
                        Map.of("kind", "INTERVALS_INTERSECT", "candidate", fields.get("DATETIME"),
                                "candidateDuration", fields.get("INTEGER"), "target", fields.get("DATETIME"),
                                "targetEnd", fields.get("INTEGER"))),
                "appliesWhenElementId", fields.get("ENUM"), "appliesWhenOperator", "NOT_EQUALS",
                "appliesWhenValue", "cancelado"));
        // The condition value given as the lower-case code is stored as the id of that enum value,
        // and the rule's target entity is the entity it was created on.
        assertThat(rule.at("/appliesWhen/value").asText()).isEqualTo(cancelled);
        assertThat(rule.get("targetEntityId").asText()).isEqualTo(booking);
        // A rule without predicates is refused.
        assertThat(http.refused("create_rule", Map.of("applicationId", app, "entityId", booking, "name", "vazia",
                "predicates", List.of()))).isEqualTo("INVALID_VALIDATION_RULE");
        String ruleId = id(rule, "ruleId");
        // clearCondition removes appliesWhen in the same call that changes the message.
        assertThat(http.ok("update_rule", Map.of("applicationId", app, "ruleId", ruleId, "clearCondition", true,
                "message", "Horário ocupado")).has("appliesWhen")).isFalse();
        assertThat(http.ok("validate_application", Map.of("applicationId", app)).get("valid").asBoolean()).isTrue();

        // Deactivation goes in dependency order. The enum cannot be deactivated while an active
        // field still uses it, and can be once that field is deactivated.
        assertThat(http.ok("deactivate_rule", Map.of("applicationId", app, "ruleId", ruleId))
                .get("active").asBoolean()).isFalse();
        assertThat(http.ok("deactivate_relation", Map.of("applicationId", app, "relationId", relation))
                .get("active").asBoolean()).isFalse();
        assertThat(http.ok("deactivate_enum_value", Map.of("applicationId", app, "enumId", status,
                "enumValueId", cancelled)).get("active").asBoolean()).isFalse();
        assertThat(http.refused("deactivate_enum", Map.of("applicationId", app, "enumId", status)))
                .isEqualTo("ENUM_IN_USE");
        http.ok("deactivate_field", Map.of("applicationId", app, "fieldId", fields.get("ENUM")));
        assertThat(http.ok("deactivate_enum", Map.of("applicationId", app, "enumId", status))
                .get("active").asBoolean()).isFalse();
        assertThat(http.ok("deactivate_entity", Map.of("applicationId", app, "entityId", client))
                .get("active").asBoolean()).isFalse();
        // Setting active back to true through update_entity reactivates a deactivated entity.
        assertThat(http.ok("update_entity", Map.of("applicationId", app, "entityId", client, "active", true))
                .get("active").asBoolean()).isTrue();
    }

    @Test
    void validatesChecksAndPublishesAgainstStoredRecords() {
        String app = newApplication("Loja");
        // An application with an empty draft has nothing to publish.
        assertThat(http.refused("publish_application", Map.of("applicationId", app))).isEqualTo("NOTHING_TO_PUBLISH");
        String entity = id(http.ok("create_entity", Map.of("applicationId", app, "name", "Produto")), "entityId");
        String status = id(http.ok("create_enum", Map.of("applicationId", app, "name", "Status")), "enumId");
        String field = id(http.ok("create_field", Map.of("applicationId", app, "entityId", entity,
                "name", "codigo", "type", "STRING")), "fieldId");
        String statusField = id(http.ok("create_field", Map.of("applicationId", app, "entityId", entity,
                "name", "status", "type", "ENUM", "enumId", status)), "fieldId");

        JsonNode invalid = http.ok("validate_application", Map.of("applicationId", app));
        assertThat(invalid.get("valid").asBoolean()).isFalse();
        // An enum without values is the one validation error here, and any validation error blocks
        // publication with SCHEMA_INVALID.
        assertThat(invalid.get("errors").findValuesAsText("code")).containsExactly("ENUM_WITHOUT_VALUES");
        assertThat(http.refused("publish_application", Map.of("applicationId", app))).isEqualTo("SCHEMA_INVALID");

        String value = id(http.ok("add_enum_value", Map.of("applicationId", app, "enumId", status,
                "code", "NOVO")), "enumValueId");
        JsonNode first = http.ok("check_compatibility", Map.of("applicationId", app));
        // The first check reports a first publication and raises no incompatibility. Publishing
        // gives revision 1 and counts two fields, and publishing the same draft again is refused.
        assertThat(first.get("firstPublication").asBoolean()).isTrue();
        assertThat(first.get("compatible").asBoolean()).isTrue();
        JsonNode publication = http.ok("publish_application", Map.of("applicationId", app));
        assertThat(publication.get("schemaRevision").asInt()).isEqualTo(1);
        assertThat(publication.at("/summary/fields").asInt()).isEqualTo(2);
        assertThat(http.refused("publish_application", Map.of("applicationId", app))).isEqualTo("NOTHING_TO_PUBLISH");

        // The stored record uses both fields, so its enum value can no longer be deactivated.
        storeRecord(app, entity, "{\"" + field + "\":\"abc\",\"" + statusField + "\":\"" + value + "\"}");
        assertThat(http.refused("deactivate_enum_value", Map.of("applicationId", app, "enumId", status,
                "enumValueId", value))).isEqualTo("ENUM_VALUE_IN_USE");
        // With a stored record present, turning a STRING field into an INTEGER and making it
        // required are both blocking changes. Publication is refused and the revision stays at 1.
        http.ok("update_field", Map.of("applicationId", app, "fieldId", field, "type", "INTEGER", "required", true));
        JsonNode check = http.ok("check_compatibility", Map.of("applicationId", app));
        assertThat(check.get("compatible").asBoolean()).isFalse();
        assertThat(check.get("blockingChanges").asInt()).isEqualTo(2);
        assertThat(check.get("changes").findValuesAsText("type"))
                .contains("FIELD_TYPE_CHANGED", "FIELD_MADE_REQUIRED");
        assertThat(http.refused("publish_application", Map.of("applicationId", app))).isEqualTo("SCHEMA_INCOMPATIBLE");
        assertThat(http.ok("get_application", Map.of("applicationId", app)).get("schemaRevision").asInt()).isEqualTo(1);

        String phase = id(http.ok("create_enum", Map.of("applicationId", app, "name", "Fase")), "enumId");
        http.ok("add_enum_value", Map.of("applicationId", app, "enumId", phase, "code", "INICIO"));
        // Pointing the enum field at a different enum is classified MIGRATION_REQUIRED for the
        // path Produto.status.
        http.ok("update_field", Map.of("applicationId", app, "fieldId", statusField, "enumId", phase));
        JsonNode repointed = http.ok("check_compatibility", Map.of("applicationId", app)).get("changes");
        assertThat(repointed.findParents("path").stream().filter(change -> change.get("path").asText()
                .equals("Produto.status")).map(change -> change.get("classification").asText()))
                .containsExactly("MIGRATION_REQUIRED");
    }

    @Test
    void aUnitOfWorkIsAllOrNothing() {
        // The insert runs inside the unit of work, and the failure propagates with its own
        // message. Afterwards no row exists, so the insert was rolled back.
        assertThatThrownBy(() -> unitOfWork.run(() -> {
            jdbc.update("INSERT INTO schema_drafts (application_id, revision, definition, updated_at)"
                    + " VALUES ('app_rolled_back', 0, '{}', 'now')");
            throw new IllegalStateException("fails halfway");
        })).hasMessage("fails halfway");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM schema_drafts WHERE application_id = 'app_rolled_back'",
                Integer.class)).isZero();
    }

    @Test
    void streamableHttpAnswersBatchesNotificationsAndOtherMethods() {
        // The batch holds four entries. The notification gets no answer, leaving three, in request
        // order: ping, the unknown method (-32601, method not found) and the bare number 7
        // (-32600, invalid request).
        String batch = "[{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"},"
                + "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"},"
                + "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"nope\"}, 7]";
        JsonNode answers = TestHttp.read(http.json("POST", "/mcp", batch).body());
        assertThat(answers).hasSize(3);
        assertThat(answers.get(1).at("/error/code").asInt()).isEqualTo(-32601);
        assertThat(answers.get(2).at("/error/code").asInt()).isEqualTo(-32600);

        HttpResponse<String> notification = http.json("POST", "/mcp",
                "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
        // A lone notification is accepted with 202 and an empty body.
        assertThat(notification.statusCode()).isEqualTo(202);
        assertThat(notification.body()).isEmpty();
        HttpResponse<String> get = http.get("/mcp");
        // GET on /mcp answers 405 and lists POST and DELETE as allowed, and DELETE answers 204.
        assertThat(get.statusCode()).isEqualTo(405);
        assertThat(get.headers().firstValue("Allow")).hasValue("POST, DELETE");
        assertThat(http.send("DELETE", "/mcp", null, null).statusCode()).isEqualTo(204);
    }

    @Test
    void restRoutesAnswerWithDomainStatuses() {
        HttpResponse<String> created = http.json("POST", "/api/applications", Map.of("name", "Rest"));
        assertThat(created.statusCode()).isEqualTo(201);
        String app = TestHttp.read(created.body()).get("applicationId").asText();
        // REST maps domain codes to statuses: a case-only duplicate name gives 409, and a missing
        // name gives 400.
        assertThat(http.json("POST", "/api/applications", Map.of("name", "rest")).statusCode()).isEqualTo(409);
        assertThat(http.json("POST", "/api/applications", Map.of("description", "no name")).statusCode())
                .isEqualTo(400);
        assertThat(http.get("/api/applications").body()).contains(app);
        assertThat(http.get("/api/applications/" + app).statusCode()).isEqualTo(200);
        HttpResponse<String> missing = http.get("/api/applications/app_missing");
        // A missing application gives 404, and the body carries the domain code.
        assertThat(missing.statusCode()).isEqualTo(404);
        assertThat(TestHttp.read(missing.body()).get("code").asText()).isEqualTo("APPLICATION_NOT_FOUND");

        String entity = id(http.ok("create_entity", Map.of("applicationId", app, "name", "Item")), "entityId");
        http.ok("create_field", Map.of("applicationId", app, "entityId", entity, "name", "nome", "type", "STRING"));
        assertThat(http.get("/api/applications/" + app + "/structure").body()).contains("Entity Item");
        // An unknown stage value is refused with 400.
        assertThat(http.get("/api/applications/" + app + "/structure?stage=later").statusCode()).isEqualTo(400);
        assertThat(TestHttp.read(http.get("/api/applications/" + app + "/validation").body()).get("valid").asBoolean())
                .isTrue();
        assertThat(TestHttp.read(http.get("/api/applications/" + app + "/compatibility").body())
                .get("firstPublication").asBoolean()).isTrue();
        // The first publication answers 200 with revision 1, and repeating it with no change
        // answers 409.
        HttpResponse<String> published = http.send("POST", "/api/applications/" + app + "/publication", null, null);
        assertThat(published.statusCode()).isEqualTo(200);
        assertThat(TestHttp.read(published.body()).get("schemaRevision").asInt()).isEqualTo(1);
        assertThat(http.send("POST", "/api/applications/" + app + "/publication", null, null).statusCode())
                .isEqualTo(409);
    }

    @Test
    void theLocalDownloadIsMissingWhenNotRunFromAJar() {
        // The tests run from compiled classes rather than a jar, so there is no local jar to serve
        // and the download answers 404.
        assertThat(http.get("/download/mcp-studio-local.jar").statusCode()).isEqualTo(404);
    }
}
