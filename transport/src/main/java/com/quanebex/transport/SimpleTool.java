package com.quanebex.transport;

import java.util.Map;
import java.util.function.Function;

/** An {@link McpTool} assembled from plain values and a handler. */
public record SimpleTool(
        String name,
        String title,
        String description,
        Map<String, Object> inputSchema,
        Function<ToolArguments, ToolResult> handler) implements McpTool {

    /**
     * The handler is applied unchanged, so its exceptions, including DomainException rejections,
     * reach the caller as thrown.
     */
    @Override
    public ToolResult execute(ToolArguments arguments) {
        return handler.apply(arguments);
    }
}
