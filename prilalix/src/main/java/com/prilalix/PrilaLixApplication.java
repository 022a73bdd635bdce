package com.prilalix;

import java.util.Arrays;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;

/**
 * Entry point for the MCP Studio.
 *
 * <p>Relational data source auto-configuration is excluded.
 *
 * <p>When the {@code stdio} transport is selected ({@code --studio.mcp.transport=stdio} or the
 * {@code STUDIO_MCP_TRANSPORT} environment variable), no web context comes up and the banner and startup
 * info logging are disabled, because stdout carries the protocol. The decision happens before the context
 * starts so the no-web-context shape is fixed at startup.
 */
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
@ConfigurationPropertiesScan
public class PrilaLixApplication {

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(PrilaLixApplication.class);
        // The transport is read from the raw arguments before run(), because the web application
        // type must be fixed before the context starts.
        if (usesStdio(args)) {
            application.setWebApplicationType(WebApplicationType.NONE);
            // the banner and startup/info lines are human-oriented; the wire must carry JSON-RPC and
            // nothing else, so they are disabled outright rather than merely redirected
            application.setBannerMode(Banner.Mode.OFF);
            application.setLogStartupInfo(false);
        }
        // Runs only after the stdio settings, so they apply from the first output line.
        application.run(args);
    }

    /**
     * Reads the selected transport from the launch arguments (dashes ignored, case-insensitive) or,
     * failing that, the {@code STUDIO_MCP_TRANSPORT} environment variable.
     */
    private static boolean usesStdio(String[] args) {
        // Every dash in an argument is removed before comparing, so "--studio.mcp.transport=stdio"
        // and "studio.mcp.transport=STDIO" both match. The environment variable also counts when
        // an argument names a different transport: either source alone selects stdio.
        boolean fromArgs = Arrays.stream(args)
                .anyMatch(arg -> arg.replace("-", "").equalsIgnoreCase("studio.mcp.transport=stdio"));
        return fromArgs || "stdio".equalsIgnoreCase(System.getenv("STUDIO_MCP_TRANSPORT"));
    }
}
