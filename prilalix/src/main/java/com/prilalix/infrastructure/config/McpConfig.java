/*
 * Builds the MCP tool surface: a RunLocator from the configured run URL, seven ToolProvider beans
 * that each wrap a group of inbound use-case ports plus the CallerResolver, and the McpServer that
 * receives them. Spring gathers every ToolProvider bean in the context into the list handed to
 * StudioMcpServer, so another tool group needs only another bean method here. The CallerResolver
 * comes from StdioBootstrap when studio.mcp.transport is stdio, or from WebConfig in a web
 * application. StdioBootstrap's runner takes the McpProtocolHandler and McpServer built here and
 * hands them to the stdio transport.
 */
package com.prilalix.infrastructure.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quanebex.transport.McpProtocolHandler;
import com.quanebex.transport.McpServer;
import com.prilalix.adapter.in.mcp.RunLocator;
import com.prilalix.adapter.in.mcp.StudioMcpServer;
import com.prilalix.adapter.in.mcp.tools.ApplicationTools;
import com.prilalix.adapter.in.mcp.tools.EntityTools;
import com.prilalix.adapter.in.mcp.tools.EnumTools;
import com.prilalix.adapter.in.mcp.tools.FieldTools;
import com.prilalix.adapter.in.mcp.tools.LifecycleTools;
import com.prilalix.adapter.in.mcp.tools.RelationTools;
import com.prilalix.adapter.in.mcp.tools.RuleTools;
import com.prilalix.adapter.in.mcp.tools.ToolProvider;
import com.prilalix.application.port.in.AddEnumValueUseCase;
import com.prilalix.application.port.in.CheckCompatibilityUseCase;
import com.prilalix.application.port.in.CreateApplicationUseCase;
import com.prilalix.application.port.in.CreateEntityUseCase;
import com.prilalix.application.port.in.CreateEnumUseCase;
import com.prilalix.application.port.in.CreateFieldUseCase;
import com.prilalix.application.port.in.CreateRelationUseCase;
import com.prilalix.application.port.in.CreateRuleUseCase;
import com.prilalix.application.port.in.DeactivateEntityUseCase;
import com.prilalix.application.port.in.DeactivateEnumUseCase;
import com.prilalix.application.port.in.DeactivateEnumValueUseCase;
import com.prilalix.application.port.in.DeactivateFieldUseCase;
import com.prilalix.application.port.in.DeactivateRelationUseCase;
import com.prilalix.application.port.in.DeactivateRuleUseCase;
import com.prilalix.application.port.in.DescribeApplicationUseCase;
import com.prilalix.application.port.in.GetApplicationUseCase;
import com.prilalix.application.port.in.ListApplicationsUseCase;
import com.prilalix.application.port.in.PublishApplicationUseCase;
import com.prilalix.application.port.in.UpdateEntityUseCase;
import com.prilalix.application.port.in.UpdateEnumUseCase;
import com.prilalix.application.port.in.UpdateEnumValueUseCase;
import com.prilalix.application.port.in.UpdateFieldUseCase;
import com.prilalix.application.port.in.UpdateRelationUseCase;
import com.prilalix.application.port.in.UpdateRuleUseCase;
import com.prilalix.application.port.in.ValidateApplicationUseCase;
import com.prilalix.infrastructure.security.CallerResolver;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the MCP tool adapters and the {@link StudioMcpServer}.
 */
@Configuration
public class McpConfig {

    private static final Logger log = LoggerFactory.getLogger(McpConfig.class);

    /**
     * One locator is built from studio.security.runUrl and shared by the application and lifecycle
     * tool groups; WebConfig passes the same property to AccountController on its own.
     */
    @Bean
    public RunLocator runLocator(StudioProperties properties) {
        return new RunLocator(properties.security().runUrl());
    }

    /**
     * Declared with the ToolProvider return type so that the list injection in studioMcpServer
     * collects it alongside the other groups.
     */
    @Bean
    public ToolProvider applicationTools(CreateApplicationUseCase create, GetApplicationUseCase get,
                                         ListApplicationsUseCase list, DescribeApplicationUseCase describe,
                                         CallerResolver callers, RunLocator run) {
        // Within this file, ApplicationTools is the only group given the get and describe use
        // cases.
        return new ApplicationTools(create, get, list, describe, callers, run);
    }

    @Bean
    public ToolProvider entityTools(CreateEntityUseCase create, UpdateEntityUseCase update,
                                    DeactivateEntityUseCase deactivate, CallerResolver callers) {
        return new EntityTools(create, update, deactivate, callers);
    }

    @Bean
    public ToolProvider fieldTools(CreateFieldUseCase create, UpdateFieldUseCase update,
                                   DeactivateFieldUseCase deactivate, CallerResolver callers) {
        return new FieldTools(create, update, deactivate, callers);
    }

    @Bean
    public ToolProvider enumTools(CreateEnumUseCase create, UpdateEnumUseCase update,
                                  DeactivateEnumUseCase deactivate, AddEnumValueUseCase addValue,
                                  UpdateEnumValueUseCase updateValue, DeactivateEnumValueUseCase deactivateValue,
                                  CallerResolver callers) {
        return new EnumTools(create, update, deactivate, addValue, updateValue, deactivateValue, callers);
    }

    @Bean
    public ToolProvider relationTools(CreateRelationUseCase create, UpdateRelationUseCase update,
                                      DeactivateRelationUseCase deactivate, CallerResolver callers) {
        return new RelationTools(create, update, deactivate, callers);
    }

    /**
     * Rule tools also receive the application listing use case, as do the application and
     * lifecycle groups.
     */
    @Bean
    public ToolProvider ruleTools(CreateRuleUseCase create, UpdateRuleUseCase update,
                                  DeactivateRuleUseCase deactivate, ListApplicationsUseCase list,
                                  CallerResolver callers) {
        return new RuleTools(create, update, deactivate, list, callers);
    }

    /**
     * Lifecycle tools combine validation, the compatibility check and publishing with the listing
     * use case and the shared RunLocator.
     */
    @Bean
    public ToolProvider lifecycleTools(ValidateApplicationUseCase validate, CheckCompatibilityUseCase check,
                                       PublishApplicationUseCase publish, ListApplicationsUseCase list,
                                       CallerResolver callers, RunLocator run) {
        return new LifecycleTools(validate, check, publish, list, callers, run);
    }

    /**
     * Spring injects the ToolProvider beans in registration order unless they declare an order.
     * The logged count comes from server.tools() after registration, so it counts tools, not
     * providers.
     */
    @Bean
    public McpServer studioMcpServer(List<ToolProvider> providers, StudioProperties properties) {
        StudioMcpServer server = new StudioMcpServer(providers, properties);
        log.info("MCP tools registered: {}", server.tools().size());
        return server;
    }

    /**
     * The transport contract, shared by the Streamable HTTP edge and the stdio
     * edge — one protocol implementation, two transports.
     */
    @Bean
    public McpProtocolHandler mcpProtocolHandler(ObjectMapper objectMapper) {
        // Uses the application's shared ObjectMapper, the same instance StdioBootstrap passes to
        // the stdio transport, so both sides read and write JSON-RPC with one configuration.
        return new McpProtocolHandler(objectMapper);
    }
}
