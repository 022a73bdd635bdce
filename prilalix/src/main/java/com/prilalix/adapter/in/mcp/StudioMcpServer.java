/*
 * Collects the tools of every injected provider into one name-keyed map at construction, then
 * serves them through the MCP server interface. info() returns metadata built once from
 * configuration, and tools() lists the registered tools. call() looks a tool up by name and runs
 * it, handing it the raw JSON arguments together with the argument names declared in its input
 * schema. Tools are listed in provider order, then in each provider's own order.
 */
package com.prilalix.adapter.in.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.transport.McpServer;
import com.quanebex.transport.McpServerInfo;
import com.quanebex.transport.McpTool;
import com.quanebex.transport.ToolArguments;
import com.quanebex.transport.ToolResult;
import com.prilalix.adapter.in.mcp.tools.ToolProvider;
import com.prilalix.infrastructure.config.StudioProperties;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The MCP Studio server: one set of tools per provider, dispatched by name.
 *
 * <p>A duplicate tool name is rejected at startup.
 */
public class StudioMcpServer implements McpServer {

    /**
     * The single %s is filled with the configured run URL in the constructor. The resulting text
     * steers clients away from this server for record access and toward that URL followed by
     * /run/{applicationId}/mcp.
     */
    private static final String INSTRUCTIONS_TEMPLATE = """
            MCP Studio models applications as metadata: entities, fields, enums and relations. \
            Start with create_application, then describe_application to inspect what exists. \
            Every element keeps an immutable internal id, so renaming never affects stored records. \
            Changes accumulate in a Draft; run validate_application and check_compatibility, then \
            publish_application to make them active.

            This server only models. It has no tool to create or read records, and it never will: \
            that is the other half of the platform, the MCP Run, which serves each published \
            application at %s/run/{applicationId}/mcp. There, every entity becomes its own CRUD \
            tools — create_venda, list_vendas, update_venda and so on. When someone asks how to \
            use an application, give them that address; do not look for the answer anywhere else.""";

    /**
     * Written only in the constructor. A LinkedHashMap keeps insertion order, which becomes the
     * order that tools() reports.
     */
    private final Map<String, McpTool> tools = new LinkedHashMap<>();
    private final McpServerInfo info;

    public StudioMcpServer(List<ToolProvider> providers, StudioProperties properties) {
        for (ToolProvider provider : providers) {
            for (McpTool tool : provider.tools()) {
                // putIfAbsent leaves the first tool in place and returns it on a clash, which
                // triggers the throw. If two providers both offer a tool named create_entity, the
                // server is never constructed.
                McpTool clash = tools.putIfAbsent(tool.name(), tool);
                if (clash != null) {
                    throw new IllegalStateException("duplicate MCP tool name: " + tool.name());
                }
            }
        }
        // The display title is fixed. The name and version come from configuration, and the
        // instructions are formatted once here rather than on each info() call.
        this.info = new McpServerInfo(
                properties.mcp().serverName(),
                "MCP Studio",
                properties.mcp().serverVersion(),
                INSTRUCTIONS_TEMPLATE.formatted(properties.security().runUrl()));
    }

    @Override
    public McpServerInfo info() {
        return info;
    }

    @Override
    public List<McpTool> tools() {
        // Returns an immutable snapshot, so callers cannot add or remove tools through the
        // returned list.
        return List.copyOf(tools.values());
    }

    @Override
    public ToolResult call(String name, JsonNode arguments) {
        McpTool tool = tools.get(name);
        // An unknown name fails as an invalid argument and carries the requested name in the error
        // details, rather than returning an empty result.
        if (tool == null) {
            throw new DomainException(ErrorCode.INVALID_ARGUMENT,
                    "unknown tool: " + name, Map.of("tool", name));
        }
        return tool.execute(new ToolArguments(arguments, declaredArguments(tool)));
    }

    /** Argument names declared in the tool's input schema. */
    private Set<String> declaredArguments(McpTool tool) {
        // Reads the "properties" entry of the tool's input schema map. If that entry is missing or
        // is not a map, the tool is treated as declaring no arguments. Keys are turned into
        // strings with String.valueOf.
        Object properties = tool.inputSchema().get("properties");
        if (properties instanceof Map<?, ?> map) {
            return Set.copyOf(map.keySet().stream().map(String::valueOf).toList());
        }
        return Set.of();
    }
}
