package com.prilalix.infrastructure.bootstrap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quanebex.transport.McpProtocolHandler;
import com.quanebex.transport.McpServer;
import com.quanebex.transport.StdioMcpTransport;
import com.prilalix.infrastructure.config.StudioProperties;
import com.prilalix.infrastructure.security.CallerResolver;
import com.prilalix.infrastructure.security.FixedCallerResolver;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The stdio MCP edge, active only when {@code studio.mcp.transport=stdio}. A
 * local AI client launches the Studio jar as a subprocess and speaks JSON-RPC
 * over its stdin/stdout; this wires the tool surface onto
 * {@link StdioMcpTransport}. Callers resolve to the default owner.
 */
@Configuration
@ConditionalOnProperty(name = "studio.mcp.transport", havingValue = "stdio")
public class StdioBootstrap {

    /**
     * Every stdio caller resolves to the configured default owner, since no per-request identity
     * exists on this edge. WebConfig defines its own resolver for the hosted edge.
     */
    @Bean
    public CallerResolver callerResolver(StudioProperties properties) {
        return new FixedCallerResolver(properties.security().defaultOwner());
    }

    @Bean
    public CommandLineRunner stdioRunner(McpProtocolHandler handler, McpServer server,
                                         ObjectMapper objectMapper) {
        // A CommandLineRunner runs after the context is refreshed, so every tool bean and the
        // McpServer exist before the transport reads its first request from stdin.
        return args -> new StdioMcpTransport(handler, server, objectMapper).run();
    }
}
