package com.prilalix.adapter.in.mcp.tools;

import com.quanebex.transport.McpTool;

import java.util.List;

/**
 * A group of tools handed to the MCP server.
 */
public interface ToolProvider {

    /** Tools exposed to the MCP client. */
    List<McpTool> tools();
}
