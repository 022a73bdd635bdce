/*
 * Exposes the enum use cases as six MCP tools, three for whole enums and three for their values.
 * Each builder pairs a name, a title, a description and an input schema with a handler lambda. The
 * handler takes the owner id from the current caller and converts the id arguments with
 * value-object factories. It builds one command, hands it to one use case, and wraps the returned
 * result with Payloads. The class keeps only its injected collaborators, and the call order its
 * descriptions ask for (values before publishing) is stated to clients, not checked here.
 */
package com.prilalix.adapter.in.mcp.tools;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EnumId;
import com.quanebex.metamodel.valueobject.EnumValueId;
import com.quanebex.transport.McpTool;
import com.quanebex.transport.Schemas;
import com.quanebex.transport.SimpleTool;
import com.quanebex.transport.ToolResult;
import com.prilalix.adapter.in.mcp.Payloads;
import com.prilalix.application.command.AddEnumValueCommand;
import com.prilalix.application.command.CreateEnumCommand;
import com.prilalix.application.command.DeactivateEnumCommand;
import com.prilalix.application.command.DeactivateEnumValueCommand;
import com.prilalix.application.command.UpdateEnumCommand;
import com.prilalix.application.command.UpdateEnumValueCommand;
import com.prilalix.application.port.in.AddEnumValueUseCase;
import com.prilalix.application.port.in.CreateEnumUseCase;
import com.prilalix.application.port.in.DeactivateEnumUseCase;
import com.prilalix.application.port.in.DeactivateEnumValueUseCase;
import com.prilalix.application.port.in.UpdateEnumUseCase;
import com.prilalix.application.port.in.UpdateEnumValueUseCase;
import com.prilalix.application.result.EnumResult;
import com.prilalix.application.result.EnumValueResult;
import com.prilalix.infrastructure.security.CallerResolver;

import java.util.List;

/**
 * Tools for creating, changing and deactivating enums and their values.
 *
 * <p>An enum is defined once inside an application and then referenced by fields of any
 * entity. Values are added to the enum, not to a field, so adding {@code CONCLUIDA} makes
 * it available everywhere the enum is used.
 */
public class EnumTools implements ToolProvider {

    /**
     * Each use case serves exactly one handler below, so changing one tool never touches another
     * tool's collaborator.
     */
    private final CreateEnumUseCase createEnum;
    private final UpdateEnumUseCase updateEnum;
    private final DeactivateEnumUseCase deactivateEnum;
    private final AddEnumValueUseCase addEnumValue;
    private final UpdateEnumValueUseCase updateEnumValue;
    private final DeactivateEnumValueUseCase deactivateEnumValue;
    /**
     * Every handler calls currentCaller() inside its lambda, so the owner is resolved on each
     * invocation rather than once when tools() builds the list.
     */
    private final CallerResolver callers;

    /**
     * Collaborators are stored as given without null checks, so a null use case would only fail
     * when its tool's handler runs.
     */
    public EnumTools(CreateEnumUseCase createEnum,
                     UpdateEnumUseCase updateEnum,
                     DeactivateEnumUseCase deactivateEnum,
                     AddEnumValueUseCase addEnumValue,
                     UpdateEnumValueUseCase updateEnumValue,
                     DeactivateEnumValueUseCase deactivateEnumValue,
                     CallerResolver callers) {
        this.createEnum = createEnum;
        this.updateEnum = updateEnum;
        this.deactivateEnum = deactivateEnum;
        this.addEnumValue = addEnumValue;
        this.updateEnumValue = updateEnumValue;
        this.deactivateEnumValue = deactivateEnumValue;
        this.callers = callers;
    }

    /**
     * Each call builds fresh SimpleTool instances in this fixed order, and List.of returns them as
     * an unmodifiable list.
     */
    @Override
    public List<McpTool> tools() {
        return List.of(
                createEnumTool(),
                updateEnumTool(),
                deactivateEnumTool(),
                addValueTool(),
                updateValueTool(),
                deactivateValueTool()
        );
    }

    /**
     * The schema's required list (applicationId, name) matches the two arguments the handler reads
     * with require methods. No enumId exists yet, so the application id alone addresses the call.
     */
    private McpTool createEnumTool() {
        return new SimpleTool(
                "create_enum",
                "Create enum",
                "Creates a reusable enum, e.g. StatusVenda. Add its values with add_enum_value before publishing: "
                        + "an enum referenced by a field must have at least one active value.",
                Schemas.object(
                        Schemas.properties(
                                "applicationId", Schemas.string("Id of the application"),
                                "name", Schemas.string("Enum name, e.g. 'StatusVenda'", 1, 64),
                                "description", Schemas.string("What the enum represents")
                        ),
                        "applicationId", "name"
                ),
                args -> {
                    // The owner id never comes from args, which is why no schema here declares an
                    // owner property.
                    EnumResult r = createEnum.createEnum(new CreateEnumCommand(
                            callers.currentCaller().ownerId(),
                            args.requireId("applicationId", ApplicationId::of),
                            args.requireString("name"),
                            args.optionalString("description")));
                    // create_enum, update_enum and deactivate_enum all answer with this same
                    // shape: the raw application id plus the enum definition from the result.
                    return ToolResult.of(Payloads.enumDefinition(r.applicationId().value(), r.enumDefinition()));
                }
        );
    }

    /**
     * Only the two ids are required. Name, description and active may be sent in any combination,
     * so a call carrying just the ids passes no changes to the use case.
     */
    private McpTool updateEnumTool() {
        return new SimpleTool(
                "update_enum",
                "Update enum",
                "Updates an enum's name or description. The enumId never changes.",
                Schemas.object(
                        Schemas.properties(
                                "applicationId", Schemas.string("Id of the application"),
                                "enumId", Schemas.string("Id of the enum"),
                                "name", Schemas.string("New name", 1, 64),
                                "description", Schemas.string("New description"),
                                "active", Schemas.bool("Reactivate (true) or deactivate (false) the enum")
                        ),
                        "applicationId", "enumId"
                ),
                args -> {
                    // active is read with nullableBoolean and no default, unlike the booleanOr
                    // reads in FieldTools, so omitting it does not stand for false.
                    EnumResult r = updateEnum.updateEnum(new UpdateEnumCommand(
                            callers.currentCaller().ownerId(),
                            args.requireId("applicationId", ApplicationId::of),
                            args.requireId("enumId", EnumId::of),
                            args.optionalString("name"),
                            args.optionalString("description"),
                            args.nullableBoolean("active")));
                    return ToolResult.of(Payloads.enumDefinition(r.applicationId().value(), r.enumDefinition()));
                }
        );
    }

    /**
     * Nothing in this handler checks field references; the ENUM_IN_USE rejection named in the
     * description has to come from the use case.
     */
    private McpTool deactivateEnumTool() {
        return new SimpleTool(
                "deactivate_enum",
                "Deactivate enum",
                "Deactivates an enum. Rejected with ENUM_IN_USE while an active field still references it; "
                        + "deactivate those fields first.",
                Schemas.object(
                        Schemas.properties(
                                "applicationId", Schemas.string("Id of the application"),
                                "enumId", Schemas.string("Id of the enum")
                        ),
                        "applicationId", "enumId"
                ),
                args -> {
                    // Deactivation carries only the owner and the two ids, with no flags, so it
                    // cannot be combined with a rename the way update_enum can.
                    EnumResult r = deactivateEnum.deactivateEnum(new DeactivateEnumCommand(
                            callers.currentCaller().ownerId(),
                            args.requireId("applicationId", ApplicationId::of),
                            args.requireId("enumId", EnumId::of)));
                    return ToolResult.of(Payloads.enumDefinition(r.applicationId().value(), r.enumDefinition()));
                }
        );
    }

    /**
     * code is the only required non-id argument. The label-defaults-to-code and append-at-end
     * rules live in the schema text; this handler applies neither default itself.
     */
    private McpTool addValueTool() {
        return new SimpleTool(
                "add_enum_value",
                "Add enum value",
                "Adds a value to an enum, e.g. code CONCLUIDA with label 'Concluída'. Records reference the returned "
                        + "enumValueId, never the code, so both code and label can be changed later without touching data.",
                Schemas.object(
                        Schemas.properties(
                                "applicationId", Schemas.string("Id of the application"),
                                "enumId", Schemas.string("Id of the enum"),
                                "code", Schemas.string("Stable code, e.g. 'CONCLUIDA'", 1, 64),
                                "label", Schemas.string("Text shown to people; defaults to the code"),
                                "position", Schemas.integer("Display order; appended at the end when omitted")
                        ),
                        "applicationId", "enumId", "code"
                ),
                args -> {
                    // position is read without a default and without a range check here, so for
                    // example an omitted position and a value of 0 reach the command as different
                    // inputs.
                    EnumValueResult r = addEnumValue.addEnumValue(new AddEnumValueCommand(
                            callers.currentCaller().ownerId(),
                            args.requireId("applicationId", ApplicationId::of),
                            args.requireId("enumId", EnumId::of),
                            args.requireString("code"),
                            args.optionalString("label"),
                            args.nullableInteger("position")));
                    // The value tools answer with the application id, the enum id and the value,
                    // all taken from the result rather than echoed from the arguments.
                    return ToolResult.of(Payloads.enumValue(r.applicationId().value(), r.enumId().value(), r.value()));
                }
        );
    }

    /**
     * Three ids locate the value, and code, label, position and active are all optional, matching
     * the required list of applicationId, enumId and enumValueId.
     */
    private McpTool updateValueTool() {
        return new SimpleTool(
                "update_enum_value",
                "Update enum value",
                "Changes the code, label or display order of an enum value. Safe against stored data: records "
                        + "point at the internal enumValueId.",
                Schemas.object(
                        Schemas.properties(
                                "applicationId", Schemas.string("Id of the application"),
                                "enumId", Schemas.string("Id of the enum"),
                                "enumValueId", Schemas.string("Id of the value"),
                                "code", Schemas.string("New code", 1, 64),
                                "label", Schemas.string("New label"),
                                "position", Schemas.integer("New display order"),
                                "active", Schemas.bool("Reactivate (true) or deactivate (false) the value")
                        ),
                        "applicationId", "enumId", "enumValueId"
                ),
                args -> {
                    // The command constructor is positional: ids first, then code, label,
                    // position, active. Swapping two same-typed optionals, such as code and label,
                    // would still compile.
                    EnumValueResult r = updateEnumValue.updateEnumValue(new UpdateEnumValueCommand(
                            callers.currentCaller().ownerId(),
                            args.requireId("applicationId", ApplicationId::of),
                            args.requireId("enumId", EnumId::of),
                            args.requireId("enumValueId", EnumValueId::of),
                            args.optionalString("code"),
                            args.optionalString("label"),
                            args.nullableInteger("position"),
                            args.nullableBoolean("active")));
                    return ToolResult.of(Payloads.enumValue(r.applicationId().value(), r.enumId().value(), r.value()));
                }
        );
    }

    /**
     * Mirrors deactivate_enum one level down, adding enumValueId to the address. The
     * ENUM_VALUE_IN_USE rejection in its description is not checked in this handler.
     */
    private McpTool deactivateValueTool() {
        return new SimpleTool(
                "deactivate_enum_value",
                "Deactivate enum value",
                "Withdraws a value from an enum. Values are never deleted physically; if records still reference "
                        + "this one the call is rejected with ENUM_VALUE_IN_USE.",
                Schemas.object(
                        Schemas.properties(
                                "applicationId", Schemas.string("Id of the application"),
                                "enumId", Schemas.string("Id of the enum"),
                                "enumValueId", Schemas.string("Id of the value")
                        ),
                        "applicationId", "enumId", "enumValueId"
                ),
                args -> {
                    // Only the caller's owner id and the three parsed ids go into the command.
                    EnumValueResult r = deactivateEnumValue.deactivateEnumValue(new DeactivateEnumValueCommand(
                            callers.currentCaller().ownerId(),
                            args.requireId("applicationId", ApplicationId::of),
                            args.requireId("enumId", EnumId::of),
                            args.requireId("enumValueId", EnumValueId::of)));
                    return ToolResult.of(Payloads.enumValue(r.applicationId().value(), r.enumId().value(), r.value()));
                }
        );
    }
}
