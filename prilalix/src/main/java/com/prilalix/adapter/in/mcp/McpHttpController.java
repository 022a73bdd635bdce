package com.prilalix.adapter.in.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quanebex.transport.McpProtocolHandler;
import com.quanebex.transport.McpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Streamable HTTP transport endpoint. The base path is configured via {@code studio.mcp.base-path}
 * (default {@code /mcp}).
 *
 * <ul>
 *   <li>{@code POST} carries one JSON-RPC message or a JSON-RPC batch array. When there is a response it
 *       answers {@code 200} with the response body; otherwise it answers {@code 202 Accepted} with no
 *       body.</li>
 *   <li>{@code GET} answers {@code 405} — a server-initiated message stream is not offered.</li>
 *   <li>{@code DELETE} answers {@code 204}; there is nothing to release.</li>
 * </ul>
 */
@RestController
public class McpHttpController {

    private final McpProtocolHandler handler;
    private final McpServer server;
    private final ObjectMapper objectMapper;

    public McpHttpController(McpProtocolHandler handler, McpServer server, ObjectMapper objectMapper) {
        this.handler = handler;
        this.server = server;
        this.objectMapper = objectMapper;
    }

    @PostMapping(path = "${studio.mcp.base-path:/mcp}",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<JsonNode> post(@RequestBody JsonNode body) {
        // Only a JSON array is treated as a batch; any other node, object or not, goes to the
        // handler as a single message.
        if (body.isArray()) {
            return batch((ArrayNode) body);
        }
        // An empty Optional means the message produced no response, as with a notification, so the
        // answer is 202 with no body.
        Optional<ObjectNode> response = handler.handle(server, body);
        // The type witness is needed because map would otherwise infer ResponseEntity<ObjectNode>,
        // which is not assignable to ResponseEntity<JsonNode>.
        return response.<ResponseEntity<JsonNode>>map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.accepted().build());
    }

    private ResponseEntity<JsonNode> batch(ArrayNode messages) {
        List<ObjectNode> responses = new ArrayList<>();
        // Messages are handled in array order, and those without a response are dropped. A batch
        // of 3 holding one notification yields an array of 2.
        messages.forEach(message -> handler.handle(server, message).ifPresent(responses::add));
        // A batch of only notifications, or an empty array, answers 202 with no body, never an
        // empty JSON array.
        if (responses.isEmpty()) {
            return ResponseEntity.accepted().build();
        }
        ArrayNode payload = objectMapper.createArrayNode();
        responses.forEach(payload::add);
        return ResponseEntity.ok(payload);
    }

    /** A GET stream is not offered. */
    @GetMapping(path = "${studio.mcp.base-path:/mcp}")
    public ResponseEntity<Void> get() {
        // The Allow header lists the methods this path does accept, as a 405 response requires.
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED)
                .header(HttpHeaders.ALLOW, "POST, DELETE")
                .build();
    }

    /** There is no per-client state to release; answering {@code 204} makes the client's {@code DELETE} a no-op. */
    @DeleteMapping(path = "${studio.mcp.base-path:/mcp}")
    public ResponseEntity<Void> delete() {
        return ResponseEntity.noContent().build();
    }
}
