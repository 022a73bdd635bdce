/*
 * Runs a blocking loop that reads newline-delimited JSON-RPC messages from standard input and
 * hands each one to McpProtocolHandler with the configured server. Each response is written as one
 * line of compact JSON on standard output. The loop ends at end of input or on a read failure.
 */
package com.quanebex.transport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stdio transport (newline-delimited UTF-8 JSON-RPC): one request per input line, one
 * response per output line.
 */
public class StdioMcpTransport implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(StdioMcpTransport.class);

    private final McpProtocolHandler handler;
    private final McpServer server;
    private final ObjectMapper objectMapper;

    public StdioMcpTransport(McpProtocolHandler handler, McpServer server, ObjectMapper objectMapper) {
        this.handler = handler;
        this.server = server;
        this.objectMapper = objectMapper;
    }

    @Override
    public void run() {
        // Responses are written straight to the process's standard output descriptor.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
                StandardCharsets.UTF_8);
        // The reader is closed when the loop ends; the output stream is left open.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            // Stops when readLine returns null at end of input; blank lines are skipped and get no
            // reply.
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                // Each line is handled in full before the next is read, so responses leave in
                // request order.
                write(out, line);
            }
        } catch (IOException exception) {
            log.error("stdio transport stopped", exception);
        }
    }

    private void write(PrintStream out, String line) {
        try {
            JsonNode message = objectMapper.readTree(line);
            Optional<ObjectNode> response = handler.handle(server, message);
            if (response.isPresent()) {
                // println adds the line terminator and, with autoflush on, flushes so the client
                // sees each response at once.
                out.println(objectMapper.writeValueAsString(response.get()));
            }
        } catch (IOException exception) {
            // Both unparseable JSON and a failed serialization land here; the line is dropped and
            // no JSON-RPC error is sent back.
            log.warn("discarded a malformed stdio message");
        }
    }
}
