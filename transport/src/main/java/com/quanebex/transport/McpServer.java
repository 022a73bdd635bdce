package com.quanebex.transport;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * A set of tools exposed over MCP, independent of the transport carrying the messages.
 */
public interface McpServer {

    McpServerInfo info();

    List<McpTool> tools();

    /**
     * rawArguments may be null when the request has no "arguments" member.
     */
    ToolResult call(String toolName, JsonNode rawArguments);
}
