package com.quanebex.transport;

import java.util.Map;

/**
 * A tool exposed by a tool-calling MCP server.
 */
public interface McpTool {

    /**
     * The name is listed by tools/list and sent back by clients in tools/call, so it must stay
     * stable for callers.
     */
    String name();

    String title();

    String description();

    /** A JSON Schema describing the {@code arguments} object. */
    Map<String, Object> inputSchema();

    /**
     * Executes the tool.
     *
     * @throws com.quanebex.metamodel.error.DomainException when the call is rejected. It is reported as
     *         a tool-level failure, not as a protocol error.
     */
    ToolResult execute(ToolArguments arguments);
}
