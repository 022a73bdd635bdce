package com.prilalix;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the built jar both ways, as a user would. */
class PackagedJarIT {

    private static final Path JAR = Path.of("target/prilalix.jar");

    @TempDir
    Path dir;

    private Process start(String... arguments) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", JAR.toString()));
        command.addAll(List.of(arguments));
        return new ProcessBuilder(command).redirectError(dir.resolve("stderr.log").toFile()).start();
    }

    @Test
    void overStdioStdoutCarriesOnlyJsonRpc() throws Exception {
        Path storage = dir.resolve("fresh/folder/studio.db");
        Process process = start("--studio.mcp.transport=stdio", "--studio.storage.path=" + storage);
        try (OutputStream in = process.getOutputStream()) {
            in.write(String.join("\n",
                    "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-06-18\"}}",
                    "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}",
                    "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}",
                    "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\",\"params\":{\"name\":\"create_application\","
                            + "\"arguments\":{\"name\":\"Local\"}}}",
                    "").getBytes(StandardCharsets.UTF_8));
        }
        assertThat(process.waitFor(60, TimeUnit.SECONDS)).isTrue();
        List<String> lines = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .lines().toList();

        assertThat(lines).hasSize(3);
        assertThat(TestHttp.read(lines.get(0)).at("/result/serverInfo/name").asText()).isEqualTo("mcp-studio");
        assertThat(TestHttp.read(lines.get(1)).at("/result/tools")).hasSize(25);
        JsonNode created = TestHttp.read(lines.get(2)).at("/result/structuredContent");
        assertThat(created.get("name").asText()).isEqualTo("Local");
        assertThat(storage).exists();
        assertThat(Files.readString(dir.resolve("stderr.log"))).contains("MCP tools registered: 25");
    }

    @Test
    void overHttpItServesMcpAndOffersItsOwnJar() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process process = start("--server.port=" + port, "--studio.storage.path=" + dir.resolve("http/studio.db"));
        try {
            TestHttp http = new TestHttp(port);
            HttpResponse<String> download = null;
            for (int attempt = 0; attempt < 120 && download == null; attempt++) {
                try {
                    download = http.get("/download/mcp-studio-local.jar");
                } catch (IllegalStateException notYet) {
                    Thread.sleep(500);
                }
            }
            assertThat(download).isNotNull();
            assertThat(download.statusCode()).isEqualTo(200);
            assertThat(download.headers().firstValue("Content-Disposition")).hasValueSatisfying(
                    header -> assertThat(header).contains("mcp-studio-local.jar"));
            assertThat(download.body().length()).isPositive();
            assertThat(http.ok("list_applications", Map.of()).get("applications")).isEmpty();
        } finally {
            process.destroy();
            process.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
