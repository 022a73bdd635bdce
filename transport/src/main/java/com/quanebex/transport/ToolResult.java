package com.quanebex.transport;

import java.util.Map;

/**
 * Result of a tool execution. Both projections of the result are kept:
 * <ul>
 *   <li>{@code text}: a single human-readable block, for clients unaware of {@code structuredContent};</li>
 *   <li>{@code structuredContent}: the object a client can analyze without decoding free text.</li>
 * </ul>
 */
public record ToolResult(String text, Map<String, Object> structuredContent) {

    /**
     * A null text makes the protocol handler fill the text block with the structured content
     * written as JSON.
     */
    public static ToolResult of(Map<String, Object> structuredContent) {
        return new ToolResult(null, structuredContent);
    }

    public static ToolResult of(String text, Map<String, Object> structuredContent) {
        return new ToolResult(text, structuredContent);
    }
}
