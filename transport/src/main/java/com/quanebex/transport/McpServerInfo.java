package com.quanebex.transport;

/** Identification presented to the client during the initialize phase. */
public record McpServerInfo(
        String name,
        String title,
        String version,
        /** Guidance for the client; left out of the initialize result when null. */
        String instructions) {
}
