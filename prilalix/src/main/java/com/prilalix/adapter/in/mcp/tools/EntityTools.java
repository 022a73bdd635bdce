/*
 * Provides three tools that create, update and deactivate entities in an application's Draft. Each
 * handler builds a command from the current caller's ownerId and the parsed arguments, then calls
 * one use case. It answers with Payloads.entity, keyed by the application id the result reports.
 * Here applicationId is read directly with requireId, without the guiding error that
 * ApplicationIdArgument gives, and no run location is added.
 */
package com.prilalix.adapter.in.mcp.tools;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.transport.McpTool;
import com.quanebex.transport.Schemas;
import com.quanebex.transport.SimpleTool;
import com.quanebex.transport.ToolResult;
import com.prilalix.adapter.in.mcp.Payloads;
import com.prilalix.application.command.CreateEntityCommand;
import com.prilalix.application.command.DeactivateEntityCommand;
import com.prilalix.application.command.UpdateEntityCommand;
import com.prilalix.application.port.in.CreateEntityUseCase;
import com.prilalix.application.port.in.DeactivateEntityUseCase;
import com.prilalix.application.port.in.UpdateEntityUseCase;
import com.prilalix.infrastructure.security.CallerResolver;

import java.util.List;

public class EntityTools implements ToolProvider {

    /**
     * Each use case backs exactly one tool, and the caller resolver supplies the owner for all
     * three.
     */
    private final CreateEntityUseCase createEntity;
    private final UpdateEntityUseCase updateEntity;
    private final DeactivateEntityUseCase deactivateEntity;
    private final CallerResolver callers;

    public EntityTools(CreateEntityUseCase createEntity,
                       UpdateEntityUseCase updateEntity,
                       DeactivateEntityUseCase deactivateEntity,
                       CallerResolver callers) {
        this.createEntity = createEntity;
        this.updateEntity = updateEntity;
        this.deactivateEntity = deactivateEntity;
        this.callers = callers;
    }

    @Override
    public List<McpTool> tools() {
        // These names must not clash with any other provider's tool names, or StudioMcpServer
        // refuses to start.
        return List.of(createTool(), updateTool(), deactivateTool());
    }

    private McpTool createTool() {
        // Only applicationId and name are required by the schema, and the handler also reads both
        // with require accessors.
        var schema = Schemas.object(Schemas.properties(
                "applicationId", Schemas.string("Id of the application"),
                "name", Schemas.string("Entity name, e.g. 'Venda'", 1, 64),
                "description", Schemas.string("What the entity represents"),
                "crudEnabled", Schemas.bool("Whether MCP Run should derive CRUD operations; defaults to true")
        ), "applicationId", "name");

        return new SimpleTool("create_entity", "Create entity",
                "Adds an entity to the Draft, such as Venda or Cliente. Returns the entityId "
                        + "needed to create fields and relations. The name must be unique within "
                        + "the application.", schema, arguments -> {
            // crudEnabled falls back to true when omitted, matching the default promised in its
            // schema text.
            var result = createEntity.createEntity(new CreateEntityCommand(
                    callers.currentCaller().ownerId(),
                    arguments.requireId("applicationId", ApplicationId::of),
                    arguments.requireString("name"),
                    arguments.optionalString("description"),
                    arguments.booleanOr("crudEnabled", true)));
            // The application id is taken from the result rather than from the request argument.
            return ToolResult.of(Payloads.entity(result.applicationId().value(), result.entity()));
        });
    }

    private McpTool updateTool() {
        // The two ids are required. Every other property is an optional change, and active=true is
        // the only way these tools offer to reactivate an entity.
        var schema = Schemas.object(Schemas.properties(
                "applicationId", Schemas.string("Id of the application"),
                "entityId", Schemas.string("Id of the entity"),
                "name", Schemas.string("New name", 1, 64),
                "description", Schemas.string("New description"),
                "crudEnabled", Schemas.bool("Enable or disable automatic CRUD"),
                "active", Schemas.bool("Reactivate (true) or deactivate (false) the entity")
        ), "applicationId", "entityId");

        return new SimpleTool("update_entity", "Update entity",
                "Updates an entity in the Draft. Omitted attributes are left untouched. "
                        + "Renaming is safe: the entityId never changes, so existing records stay addressable.",
                schema, arguments -> {
            // Every attribute beyond the two ids is read with an optional or nullable accessor,
            // never with a default. Whether an omitted attribute stays untouched, as the tool
            // description says, depends on how the update use case treats absent values. A false
            // crudEnabled, for example, is passed along as an explicit value.
            var result = updateEntity.updateEntity(new UpdateEntityCommand(
                    callers.currentCaller().ownerId(),
                    arguments.requireId("applicationId", ApplicationId::of),
                    arguments.requireId("entityId", EntityId::of),
                    arguments.optionalString("name"),
                    arguments.optionalString("description"),
                    arguments.nullableBoolean("crudEnabled"),
                    arguments.nullableBoolean("active")));
            return ToolResult.of(Payloads.entity(result.applicationId().value(), result.entity()));
        });
    }

    private McpTool deactivateTool() {
        // Takes only the two ids. Everything else the deactivation affects is decided by the use
        // case.
        var schema = Schemas.object(Schemas.properties(
                "applicationId", Schemas.string("Id of the application"),
                "entityId", Schemas.string("Id of the entity")
        ), "applicationId", "entityId");

        return new SimpleTool("deactivate_entity", "Deactivate entity",
                "Deactivates an entity and the relations attached to it. Nothing is deleted: "
                        + "stored records remain and the entity can be reactivated with update_entity.",
                schema, arguments -> {
            // The caller's ownerId travels with both ids, so the use case receives the same owner
            // scope as the create and update tools.
            var result = deactivateEntity.deactivateEntity(new DeactivateEntityCommand(
                    callers.currentCaller().ownerId(),
                    arguments.requireId("applicationId", ApplicationId::of),
                    arguments.requireId("entityId", EntityId::of)));
            return ToolResult.of(Payloads.entity(result.applicationId().value(), result.entity()));
        });
    }
}
