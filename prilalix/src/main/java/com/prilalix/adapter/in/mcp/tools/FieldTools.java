/*
 * Exposes field creation, update and deactivation as three MCP tools that share one list of type
 * names. Each handler reads the current caller's owner id and converts the arguments into a
 * command for one use case. It then answers with Payloads.field, using the application and entity
 * ids from the result, so update and deactivate return the owning entity even when the client
 * omits entityId. Creation is addressed by entity, while update and deactivation are addressed by
 * field with the entity optional. The class holds only the injected collaborators.
 */
package com.prilalix.adapter.in.mcp.tools;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.EnumId;
import com.quanebex.metamodel.valueobject.FieldId;
import com.quanebex.metamodel.valueobject.FieldType;
import com.quanebex.transport.McpTool;
import com.quanebex.transport.Schemas;
import com.quanebex.transport.SimpleTool;
import com.quanebex.transport.ToolResult;
import com.prilalix.adapter.in.mcp.Payloads;
import com.prilalix.application.command.CreateFieldCommand;
import com.prilalix.application.command.DeactivateFieldCommand;
import com.prilalix.application.command.UpdateFieldCommand;
import com.prilalix.application.port.in.CreateFieldUseCase;
import com.prilalix.application.port.in.DeactivateFieldUseCase;
import com.prilalix.application.port.in.UpdateFieldUseCase;
import com.prilalix.application.result.FieldResult;
import com.prilalix.infrastructure.security.CallerResolver;

import java.util.List;

/**
 * Tools for the lifecycle of fields.
 *
 * <p>A field belongs to an entity. The fieldId never changes, so renaming a field never
 * invalidates the stored records that reference it.
 *
 * <p>There is no {@code delete_field}: the way to retire a field is {@code deactivate_field},
 * which keeps the stored data.
 */
public class FieldTools implements ToolProvider {

    /**
     * Both the create and update schemas offer exactly these nine names, and FieldType::from
     * converts the chosen one; a constant added to FieldType is not offered by either schema until
     * it is listed here as well.
     */
    private static final String[] TYPES = {
            "STRING", "INTEGER", "DECIMAL", "MONEY", "BOOLEAN", "DATE", "TIME", "DATETIME", "ENUM"
    };

    /**
     * One use case per tool, each called from a single handler.
     */
    private final CreateFieldUseCase createField;
    private final UpdateFieldUseCase updateField;
    private final DeactivateFieldUseCase deactivateField;
    /**
     * Queried inside each handler lambda, so the owner id reflects the caller of that invocation.
     */
    private final CallerResolver callers;

    /**
     * Collaborators are stored as given; a null one only fails when its tool is invoked.
     */
    public FieldTools(CreateFieldUseCase createField,
                      UpdateFieldUseCase updateField,
                      DeactivateFieldUseCase deactivateField,
                      CallerResolver callers) {
        this.createField = createField;
        this.updateField = updateField;
        this.deactivateField = deactivateField;
        this.callers = callers;
    }

    /**
     * Builds fresh tool instances on every call and returns them as an unmodifiable list in this
     * fixed order.
     */
    @Override
    public List<McpTool> tools() {
        return List.of(
                createTool(),
                updateTool(),
                deactivateTool()
        );
    }

    /**
     * {@code create_field}.
     *
     * <p>The caller identifies the entity, not the field: a field does not exist yet, so the
     * entityId is what makes the call addressable. Constraint arguments are all optional.
     */
    private McpTool createTool() {
        // Four arguments are required (applicationId, entityId, name, type). The required list
        // does not include enumId even for ENUM, so that dependency exists only in the description
        // text.
        return new SimpleTool(
                "create_field",
                "Create field",
                "Adds a field to an entity of the Draft. MONEY keeps exact decimal precision, DATE uses "
                        + "YYYY-MM-DD and DATETIME uses ISO-8601. A field of type ENUM requires enumId. "
                        + "minLength/maxLength apply to STRING; min/max apply to numeric types; unique applies "
                        + "to STRING and INTEGER.",
                Schemas.object(
                        Schemas.properties(
                                "applicationId", Schemas.string("Id of the application"),
                                "entityId", Schemas.string("Id of the entity that receives the field"),
                                "name", Schemas.string("Field name, e.g. 'valor'", 1, 64),
                                "description", Schemas.string("What the field holds"),
                                "type", Schemas.enumeration("Field type", TYPES),
                                "required", Schemas.bool("Whether a value is mandatory; defaults to false"),
                                "unique", Schemas.bool("Whether values must be unique; defaults to false"),
                                "minLength", Schemas.integer("Minimum length (STRING only)"),
                                "maxLength", Schemas.integer("Maximum length (STRING only)"),
                                "min", Schemas.number("Minimum value (numeric types only)"),
                                "max", Schemas.number("Maximum value (numeric types only)"),
                                "enumId", Schemas.string("Id of the enum, required when type is ENUM")
                        ),
                        "applicationId", "entityId", "name", "type"
                ),
                args -> {
                    // required and unique get the false default promised in the schema through
                    // booleanOr. The length and range limits are read without any default, and
                    // enumId through optionalId, so a STRING field can be created with only the
                    // four required arguments.
                    FieldResult r = createField.createField(new CreateFieldCommand(
                            callers.currentCaller().ownerId(),
                            args.requireId("applicationId", ApplicationId::of),
                            args.requireId("entityId", EntityId::of),
                            args.requireString("name"),
                            args.optionalString("description"),
                            args.requireEnum("type", FieldType::from),
                            args.booleanOr("required", false),
                            args.booleanOr("unique", false),
                            args.nullableInteger("minLength"),
                            args.nullableInteger("maxLength"),
                            args.nullableDecimal("min"),
                            args.nullableDecimal("max"),
                            args.optionalId("enumId", EnumId::of)));
                    // The entity id in the answer comes from the result, matching the entityId the
                    // client sent on creation.
                    return ToolResult.of(Payloads.field(r.applicationId().value(), r.entityId().value(), r.field()));
                }
        );
    }

    /**
     * {@code update_field} accepts {@code entityId} optionally because, like deactivation,
     * the entity is implied by the field; supplying it speeds up the lookup.
     */
    private McpTool updateTool() {
        // The required list is only applicationId and fieldId. The type text defers publishability
        // of a type change to check_compatibility rather than checking it here.
        return new SimpleTool(
                "update_field",
                "Update field",
                "Updates a field in the Draft. Omitted attributes are left untouched; use 'unset' to clear "
                        + "an optional constraint. Renaming is safe because the fieldId never changes. Changing "
                        + "the type is allowed in the Draft, but check_compatibility decides whether it can be "
                        + "published against existing data.",
                Schemas.object(
                        Schemas.properties(
                                "applicationId", Schemas.string("Id of the application"),
                                "fieldId", Schemas.string("Id of the field"),
                                "entityId", Schemas.string("Id of the owning entity (optional, speeds up lookup)"),
                                "name", Schemas.string("New name", 1, 64),
                                "description", Schemas.string("New description"),
                                "type", Schemas.enumeration("New type", TYPES),
                                "enumId", Schemas.string("New enum reference, when the type is ENUM"),
                                "required", Schemas.bool("Whether a value becomes mandatory"),
                                "unique", Schemas.bool("Whether values must be unique"),
                                "minLength", Schemas.integer("Minimum length (STRING only)"),
                                "maxLength", Schemas.integer("Maximum length (STRING only)"),
                                "min", Schemas.number("Minimum value (numeric types only)"),
                                "max", Schemas.number("Maximum value (numeric types only)"),
                                "active", Schemas.bool("Reactivate (true) or deactivate (false) the field"),
                                "unset", Schemas.stringArray("Constraints to clear: minLength, maxLength, min, max")
                        ),
                        "applicationId", "fieldId"
                ),
                args -> {
                    // Unlike create, required and unique are read with nullableBoolean and no
                    // default, so an omitted flag is not turned into false. unset names
                    // constraints to clear, for example ["min","max"], because omitting min cannot
                    // express clearing it. UpdateFieldCommand takes entityId before fieldId, the
                    // reverse of the schema order.
                    FieldResult r = updateField.updateField(new UpdateFieldCommand(
                            callers.currentCaller().ownerId(),
                            args.requireId("applicationId", ApplicationId::of),
                            args.optionalId("entityId", EntityId::of),
                            args.requireId("fieldId", FieldId::of),
                            args.optionalString("name"),
                            args.optionalString("description"),
                            args.optionalEnum("type", FieldType::from),
                            args.optionalId("enumId", EnumId::of),
                            args.nullableBoolean("required"),
                            args.nullableBoolean("unique"),
                            args.nullableInteger("minLength"),
                            args.nullableInteger("maxLength"),
                            args.nullableDecimal("min"),
                            args.nullableDecimal("max"),
                            args.nullableBoolean("active"),
                            args.stringList("unset")));
                    // Payloads.field gets the entity id from the result, so the answer names the
                    // owning entity even when the request omitted entityId.
                    return ToolResult.of(Payloads.field(r.applicationId().value(), r.entityId().value(), r.field()));
                }
        );
    }

    /**
     * The same addressing as update_field, with entityId optional, but without any attribute
     * arguments.
     */
    private McpTool deactivateTool() {
        return new SimpleTool(
                "deactivate_field",
                "Deactivate field",
                "Deactivates a field. This is how the MVP removes a field: the definition stops offering it "
                        + "while the stored data is preserved.",
                Schemas.object(
                        Schemas.properties(
                                "applicationId", Schemas.string("Id of the application"),
                                "fieldId", Schemas.string("Id of the field"),
                                "entityId", Schemas.string("Id of the owning entity (optional)")
                        ),
                        "applicationId", "fieldId"
                ),
                args -> {
                    // As in update, the positional command takes the optional entityId before
                    // fieldId.
                    FieldResult r = deactivateField.deactivateField(new DeactivateFieldCommand(
                            callers.currentCaller().ownerId(),
                            args.requireId("applicationId", ApplicationId::of),
                            args.optionalId("entityId", EntityId::of),
                            args.requireId("fieldId", FieldId::of)));
                    // The answer has the same shape as create_field and update_field, so one
                    // client-side parser covers all three.
                    return ToolResult.of(Payloads.field(r.applicationId().value(), r.entityId().value(), r.field()));
                }
        );
    }
}
