/*
 * Turns one parsed JSON-RPC message into an optional response envelope by dispatching its method
 * to an McpServer. handle checks the message shape, routes initialize, ping, tools/list and
 * tools/call to private builders, then wraps the result with success or the failure with error.
 * Tool calls report business failures inside a normal result with isError true, while a missing
 * tool name and unexpected exceptions become JSON-RPC errors. Beyond its ObjectMapper and the
 * listChanged flag, the handler keeps no state between messages.
 */
package com.quanebex.transport;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the MCP protocol. It turns a JSON-RPC message into a response envelope and
 * dispatches it to whatever {@link McpServer} is given.
 */
public class McpProtocolHandler {

    private static final Logger log = LoggerFactory.getLogger(McpProtocolHandler.class);

    private final ObjectMapper objectMapper;
    private final boolean toolListChanged;

    public McpProtocolHandler(ObjectMapper objectMapper) {
        // Defaults to advertising that the tool list does not change.
        this(objectMapper, false);
    }

    /**
     * @param toolListChanged the value advertised as the {@code listChanged} capability of the
     *        tools, telling the client whether the tool list may change
     */
    public McpProtocolHandler(ObjectMapper objectMapper, boolean toolListChanged) {
        this.objectMapper = objectMapper;
        this.toolListChanged = toolListChanged;
    }

    /**
     * Handles one message.
     *
     * @return the response to send, or empty when the message is a notification for a method
     *         that is not handled
     */
    public Optional<ObjectNode> handle(McpServer server, JsonNode message) {
        // Error codes follow JSON-RPC 2.0: -32600 invalid request, -32601 method not found, -32602
        // invalid params, -32603 internal error. A non-object message carries no readable id, so
        // the reply has a null id.
        if (message == null || !message.isObject()) {
            return Optional.of(error(null, -32600, "a JSON-RPC object was expected"));
        }
        JsonNode id = message.get("id");
        String method = message.path("method").asText(null);
        if (method == null) {
            return Optional.of(error(id, -32600, "the 'method' member is required"));
        }
        // A missing id and an explicit JSON null id both mark a notification. Only unknown methods
        // then get no reply; known methods still produce a response.
        boolean notification = id == null || id.isNull();
        try {
            ObjectNode result = switch (method) {
                case "initialize" -> success(id, initialize(server, message.path("params")));
                case "ping" -> success(id, objectMapper.createObjectNode());
                case "tools/list" -> success(id, listTools(server));
                case "tools/call" -> success(id, callTool(server, message.path("params")));
                // An unknown notification yields null, which ofNullable turns into empty so the
                // transport writes nothing.
                default -> notification
                        ? null
                        : error(id, -32601, "unknown method: " + method);
            };
            return Optional.ofNullable(result);
        } catch (DomainException exception) {
            // Reached, for example, by a tools/call without a name; the exception's code and
            // details travel in error.data.
            return Optional.of(error(id, -32602, exception.getMessage(), exception));
        } catch (RuntimeException exception) {
            log.error("unexpected failure while handling MCP method {}", method, exception);
            // The exception itself only goes to the log; the client sees a generic message.
            return Optional.of(error(id, -32603, "internal error"));
        }
    }

    private ObjectNode initialize(McpServer server, JsonNode params) {
        McpServerInfo info = server.info();
        ObjectNode result = objectMapper.createObjectNode();
        // Sends whatever version McpProtocol.negotiate returns for the client's requested version,
        // passing null when the client sent none.
        result.put("protocolVersion", McpProtocol.negotiate(params.path("protocolVersion").asText(null)));

        ObjectNode capabilities = result.putObject("capabilities");
        capabilities.putObject("tools").put("listChanged", toolListChanged);

        ObjectNode serverInfo = result.putObject("serverInfo");
        serverInfo.put("name", info.name());
        serverInfo.put("title", info.title());
        serverInfo.put("version", info.version());

        // A null instructions value is left out entirely rather than sent as JSON null.
        if (info.instructions() != null) {
            result.put("instructions", info.instructions());
        }
        return result;
    }

    private ObjectNode listTools(McpServer server) {
        ObjectNode result = objectMapper.createObjectNode();
        ArrayNode tools = result.putArray("tools");
        for (McpTool tool : server.tools()) {
            ObjectNode node = tools.addObject();
            node.put("name", tool.name());
            node.put("title", tool.title());
            node.put("description", tool.description());
            // The schema map becomes a JSON tree through the shared ObjectMapper, so that mapper's
            // serialization settings apply to it.
            node.set("inputSchema", objectMapper.valueToTree(tool.inputSchema()));
        }
        return result;
    }

    private ObjectNode callTool(McpServer server, JsonNode params) {
        String name = params.path("name").asText(null);
        if (name == null) {
            throw DomainException.invalid("the parameter 'name' is required");
        }
        try {
            // arguments is passed as null when the params have no such member.
            return toolSuccess(server.call(name, params.get("arguments")));
        } catch (DomainException exception) {
            // A business failure, not a protocol failure: the call was understood and refused.
            log.info("tool {} rejected: {} - {}", name, exception.code(), exception.getMessage());
            return toolFailure(exception);
        } catch (RuntimeException exception) {
            log.error("tool {} failed unexpectedly", name, exception);
            // The real exception stays in the log; the client gets a fixed INTERNAL_ERROR message
            // as a tool failure, not as a JSON-RPC error.
            return toolFailure(new DomainException(
                    ErrorCode.INTERNAL_ERROR, "the tool failed unexpectedly"));
        }
    }

    /** When the result carries no text, the text block mirrors the structured content as JSON. */
    private ObjectNode toolSuccess(ToolResult result) {
        ObjectNode node = objectMapper.createObjectNode();
        ObjectNode structured = objectMapper.valueToTree(result.structuredContent());
        // Example: a null text with structured content {count: 2} gives one text block holding
        // that object pretty-printed, next to the same object as structuredContent.
        node.set("content", textContent(result.text() != null ? result.text() : writeJson(structured)));
        node.set("structuredContent", structured);
        node.put("isError", false);
        return node;
    }

    private ObjectNode toolFailure(DomainException exception) {
        ObjectNode structured = objectMapper.createObjectNode();
        // The structured form carries the error code name, the message and the details when there
        // are any, so a client can branch on the code without parsing the text.
        structured.put("code", exception.code().name());
        structured.put("message", exception.getMessage());
        if (!exception.details().isEmpty()) {
            structured.set("details", objectMapper.valueToTree(exception.details()));
        }

        ObjectNode response = objectMapper.createObjectNode();
        response.set("content", textContent(exception.code().name() + ": " + exception.getMessage()));
        response.set("structuredContent", structured);
        response.put("isError", true);
        return response;
    }

    private ArrayNode textContent(String text) {
        ArrayNode content = objectMapper.createArrayNode();
        ObjectNode item = content.addObject();
        item.put("type", "text");
        item.put("text", text);
        return content;
    }

    private String writeJson(JsonNode node) {
        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);
        } catch (JsonProcessingException exception) {
            // Falls back to compact JSON so the text block still gets a value.
            return node.toString();
        }
    }

    private ObjectNode success(JsonNode id, JsonNode result) {
        ObjectNode response = objectMapper.createObjectNode();
        response.put("jsonrpc", "2.0");
        // A null id becomes an explicit JSON null, so the envelope always has an id member.
        response.set("id", id == null ? objectMapper.nullNode() : id);
        response.set("result", result);
        return response;
    }

    private ObjectNode error(JsonNode id, int code, String message) {
        return error(id, code, message, null);
    }

    private ObjectNode error(JsonNode id, int code, String message, DomainException cause) {
        ObjectNode response = objectMapper.createObjectNode();
        response.put("jsonrpc", "2.0");
        response.set("id", id == null ? objectMapper.nullNode() : id);
        ObjectNode error = response.putObject("error");
        error.put("code", code);
        error.put("message", message);
        // Only DomainException failures get a data object, holding the code name and any non-empty
        // details.
        if (cause != null) {
            ObjectNode data = error.putObject("data");
            data.put("code", cause.code().name());
            if (!cause.details().isEmpty()) {
                data.set("details", objectMapper.valueToTree(cause.details()));
            }
        }
        return response;
    }
}
