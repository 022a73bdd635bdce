/*
 * Exposes three MCP tools that turn client arguments into relation commands. Each tool pairs a
 * name, a description and a JSON schema with a handler lambda that reads the arguments, stamps
 * them with the current caller's owner id, calls one use case and wraps the returned relation in a
 * payload. The three use cases and the caller resolver come in through the constructor and are
 * shared by all handlers. tools() builds new tool objects every time it is called.
 */
package com.prilalix.adapter.in.mcp.tools;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.RelationId;
import com.quanebex.metamodel.valueobject.RelationType;
import com.quanebex.transport.McpTool;
import com.quanebex.transport.Schemas;
import com.quanebex.transport.SimpleTool;
import com.quanebex.transport.ToolResult;
import com.prilalix.adapter.in.mcp.Payloads;
import com.prilalix.application.command.CreateRelationCommand;
import com.prilalix.application.command.DeactivateRelationCommand;
import com.prilalix.application.command.UpdateRelationCommand;
import com.prilalix.application.port.in.CreateRelationUseCase;
import com.prilalix.application.port.in.DeactivateRelationUseCase;
import com.prilalix.application.port.in.UpdateRelationUseCase;
import com.prilalix.application.result.RelationResult;
import com.prilalix.infrastructure.security.CallerResolver;

import java.util.List;

/** Relation-building tools: create, change metadata, deactivate. */
public class RelationTools implements ToolProvider {

    private final CreateRelationUseCase createRelation;
    private final UpdateRelationUseCase updateRelation;
    private final DeactivateRelationUseCase deactivateRelation;
    /**
     * Asked for the current caller inside each handler rather than once in the constructor, so the
     * owner id is taken at the moment the tool is invoked.
     */
    private final CallerResolver callers;

    public RelationTools(CreateRelationUseCase createRelation,
                         UpdateRelationUseCase updateRelation,
                         DeactivateRelationUseCase deactivateRelation,
                         CallerResolver callers) {
        this.createRelation = createRelation;
        this.updateRelation = updateRelation;
        this.deactivateRelation = deactivateRelation;
        this.callers = callers;
    }

    @Override
    public List<McpTool> tools() {
        // The list order is create, update, deactivate, and List.of returns an immutable list, so
        // whoever receives it cannot add tools to it.
        return List.of(createTool(), updateTool(), deactivateTool());
    }

    private McpTool createTool() {
        // The schema requires applicationId, both entity ids, name and type. required is the only
        // optional property, the name carries the bounds 1 and 64, and type admits just
        // MANY_TO_ONE and ONE_TO_MANY.
        return new SimpleTool("create_relation", "Create relation",
            "Links two entities by their internal ids, e.g. Venda -> Cliente as MANY_TO_ONE. "
                + "The name shares the source entity's namespace, so it must not clash with one of its fields.",
            Schemas.object(Schemas.properties(
                    "applicationId", Schemas.string("Id of the application"),
                    "sourceEntityId", Schemas.string("Entity the relation starts from"),
                    "targetEntityId", Schemas.string("Entity the relation points to"),
                    "name", Schemas.string("Relation name on the source entity, e.g. 'cliente'", 1, 64),
                    "type", Schemas.enumeration("Cardinality", "MANY_TO_ONE", "ONE_TO_MANY"),
                    "required", Schemas.bool("Whether the link is mandatory; defaults to false")),
                "applicationId", "sourceEntityId", "targetEntityId", "name", "type"),
            arguments -> {
                // The command arguments are evaluated left to right before createRelation runs, so
                // if any accessor throws, the use case is never reached. required is the only
                // value given a fallback: {applicationId:'a1', sourceEntityId:'e1',
                // targetEntityId:'e2', name:'cliente', type:'MANY_TO_ONE'} yields a command with
                // required false.
                RelationResult result = createRelation.createRelation(new CreateRelationCommand(
                    callers.currentCaller().ownerId(),
                    arguments.requireId("applicationId", ApplicationId::of),
                    arguments.requireId("sourceEntityId", EntityId::of),
                    arguments.requireId("targetEntityId", EntityId::of),
                    arguments.requireString("name"),
                    arguments.requireEnum("type", RelationType::from),
                    arguments.booleanOr("required", false)));
                // The payload is built from what the use case returns, not from the request
                // arguments.
                return ToolResult.of(Payloads.relation(result.applicationId().value(), result.relation()));
            });
    }

    private McpTool updateTool() {
        // Only applicationId and relationId are required, and the other four properties may each
        // be sent or left out, so one call can change any subset of them. active also allows
        // reactivation, which deactivate_relation cannot do.
        return new SimpleTool("update_relation", "Update relation",
            "Updates a relation's name, cardinality or obligation. "
                + "Making it mandatory when records already exist is reported by check_compatibility as "
                + "MIGRATION_REQUIRED.",
            Schemas.object(Schemas.properties(
                    "applicationId", Schemas.string("Id of the application"),
                    "relationId", Schemas.string("Id of the relation"),
                    "name", Schemas.string("New name", 1, 64),
                    "type", Schemas.enumeration("New cardinality", "MANY_TO_ONE", "ONE_TO_MANY"),
                    "required", Schemas.bool("Whether the link becomes mandatory"),
                    "active", Schemas.bool("Reactivate (true) or deactivate (false) the relation")),
                "applicationId", "relationId"),
            arguments -> {
                // Name and type use optional accessors, and required and active use nullable ones.
                // No fallback is supplied here, unlike booleanOr in create_relation, so a field
                // that is left out is not turned into false before it reaches the use case.
                RelationResult result = updateRelation.updateRelation(new UpdateRelationCommand(
                    callers.currentCaller().ownerId(),
                    arguments.requireId("applicationId", ApplicationId::of),
                    arguments.requireId("relationId", RelationId::of),
                    arguments.optionalString("name"),
                    arguments.optionalEnum("type", RelationType::from),
                    arguments.nullableBoolean("required"),
                    arguments.nullableBoolean("active")));
                return ToolResult.of(Payloads.relation(result.applicationId().value(), result.relation()));
            });
    }

    private McpTool deactivateTool() {
        return new SimpleTool("deactivate_relation", "Deactivate relation",
            "Deactivates a relation. Existing references in stored records are preserved.",
            Schemas.object(Schemas.properties(
                    "applicationId", Schemas.string("Id of the application"),
                    "relationId", Schemas.string("Id of the relation")),
                "applicationId", "relationId"),
            arguments -> {
                // Takes only the two ids. Like the other handlers, it resolves the owner per call
                // and answers with the relation that the use case returns.
                RelationResult result = deactivateRelation.deactivateRelation(new DeactivateRelationCommand(
                    callers.currentCaller().ownerId(),
                    arguments.requireId("applicationId", ApplicationId::of),
                    arguments.requireId("relationId", RelationId::of)));
                return ToolResult.of(Payloads.relation(result.applicationId().value(), result.relation()));
            });
    }
}
