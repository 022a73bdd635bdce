package com.prilalix.infrastructure.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Type-safe configuration bound from the {@code studio} prefix.
 */
@ConfigurationProperties(prefix = "studio")
public record StudioProperties(
        Storage storage,
        Mcp mcp,
        Security security
) {

    /**
     * A nested section left out of configuration binds as null, so reads such as storage().path()
     * then throw.
     */
    public record Storage(String path) {
    }

    public record Mcp(String basePath, String serverName, String serverVersion, String transport) {

        /** True when MCP runs over stdio (launched by a local client) instead of Streamable HTTP. */
        public boolean isStdio() {
            // The comparison ignores case. A missing transport is null and counts as not stdio.
            return "stdio".equalsIgnoreCase(transport);
        }
    }

    public record Security(String mode, String defaultOwner, String publicUrl, String runUrl) {
    }
}
