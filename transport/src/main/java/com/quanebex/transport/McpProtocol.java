package com.quanebex.transport;

import java.util.List;

/** The MCP protocol revisions this server speaks. */
public final class McpProtocol {

    /** Supported revisions, newest first. */
    public static final List<String> SUPPORTED_VERSIONS = List.of("2025-06-18", "2025-03-26", "2024-11-05");

    private McpProtocol() {
    }

    /**
     * The revision to answer {@code initialize} with: the client's when it is supported, otherwise
     * the newest supported one (also when the client sent none).
     */
    public static String negotiate(String requested) {
        return SUPPORTED_VERSIONS.contains(requested) ? requested : SUPPORTED_VERSIONS.getFirst();
    }
}
