/*
 * Offers three MCP tools over one application's Draft: structural validation, a compatibility
 * check against the Published definition, and publication. All three read the application id
 * through a shared ApplicationIdArgument and pair it with the current caller's owner id in a query
 * or command. Validation and compatibility return their use-case result through Payloads
 * unchanged. Publication adds the Run endpoint for the published application and a next-step hint
 * to the result map.
 */
package com.prilalix.adapter.in.mcp.tools;

import com.quanebex.transport.McpTool;
import com.quanebex.transport.Schemas;
import com.quanebex.transport.SimpleTool;
import com.quanebex.transport.ToolResult;
import com.prilalix.adapter.in.mcp.Payloads;
import com.prilalix.adapter.in.mcp.RunLocator;
import com.prilalix.application.command.CheckCompatibilityQuery;
import com.prilalix.application.command.PublishApplicationCommand;
import com.prilalix.application.command.ValidateApplicationQuery;
import com.prilalix.application.port.in.CheckCompatibilityUseCase;
import com.prilalix.application.port.in.ListApplicationsUseCase;
import com.prilalix.application.port.in.PublishApplicationUseCase;
import com.prilalix.application.port.in.ValidateApplicationUseCase;
import com.prilalix.application.result.PublicationResult;
import com.prilalix.infrastructure.security.CallerResolver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The validate, compatibility-check and publish tools.
 *
 * <p>Publishing does not generate code and does not deploy: it turns the Draft into the
 * current {@code Published} definition and increments the schema revision. Records are
 * created and queried in the MCP Run, whose address the publish tool returns.
 */
public class LifecycleTools implements ToolProvider {

    /**
     * One use case per tool; the list use case is not stored, as it is handed only to the
     * ApplicationIdArgument.
     */
    private final ValidateApplicationUseCase validateApplication;
    private final CheckCompatibilityUseCase checkCompatibility;
    private final PublishApplicationUseCase publishApplication;
    private final CallerResolver callers;
    /**
     * Used only by publish_application, to map the published application id to the Run endpoint.
     */
    private final RunLocator run;

    /**
     * Shared by all three tools in place of args.requireId, so any change to how the application
     * id is obtained applies to all of them at once.
     */
    private final ApplicationIdArgument applicationId;

    public LifecycleTools(ValidateApplicationUseCase validateApplication,
                          CheckCompatibilityUseCase checkCompatibility,
                          PublishApplicationUseCase publishApplication,
                          ListApplicationsUseCase listApplications,
                          CallerResolver callers,
                          RunLocator run) {
        // Built before the other fields from listApplications and callers, the only use of
        // listApplications in this class.
        this.applicationId = new ApplicationIdArgument(listApplications, callers);
        this.validateApplication = validateApplication;
        this.checkCompatibility = checkCompatibility;
        this.publishApplication = publishApplication;
        this.callers = callers;
        this.run = run;
    }

    /**
     * Returns fresh tools in a fixed order as an unmodifiable list.
     */
    @Override
    public List<McpTool> tools() {
        return List.of(
                validateTool(),
                compatibilityTool(),
                publishTool()
        );
    }

    /**
     * The whole validation result goes back through Payloads.validation without filtering.
     */
    private McpTool validateTool() {
        return new SimpleTool(
                "validate_application",
                "Validate application",
                "Runs the structural validation of the Draft: missing names, duplicates, broken enum or entity "
                        + "references, incoherent limits. Returns errors (which block publication) and warnings "
                        + "(which do not).",
                Schemas.object(
                        Schemas.properties("applicationId",
                                Schemas.string("Id da aplicação; use list_applications se não souber")),
                        "applicationId"
                ),
                args -> ToolResult.of(Payloads.validation(validateApplication.validateApplication(
                        new ValidateApplicationQuery(callers.currentCaller().ownerId(), applicationId.require(args)))))
        );
    }

    /**
     * This handler has the same single-argument shape as validate_application; only the use case
     * and payload differ.
     */
    private McpTool compatibilityTool() {
        return new SimpleTool(
                "check_compatibility",
                "Check compatibility",
                "Compares the Published definition against the Draft and classifies every difference as SAFE, "
                        + "MIGRATION_REQUIRED or DESTRUCTIVE, counting the records affected. Call it before "
                        + "publish_application.",
                Schemas.object(
                        Schemas.properties("applicationId",
                                Schemas.string("Id da aplicação; use list_applications se não souber")),
                        "applicationId"
                ),
                args -> ToolResult.of(Payloads.compatibility(checkCompatibility.checkCompatibility(
                        new CheckCompatibilityQuery(callers.currentCaller().ownerId(), applicationId.require(args)))))
        );
    }

    /**
     * Takes only applicationId. The SCHEMA_INVALID, SCHEMA_INCOMPATIBLE and
     * DESTRUCTIVE_CHANGE_NOT_ALLOWED blocks named in the description are not checked in this
     * class.
     */
    private McpTool publishTool() {
        return new SimpleTool(
                "publish_application",
                "Publish application",
                "Promotes the Draft to Published and increments schemaRevision, and returns the address where "
                        + "the application becomes usable. Records are created and queried in the MCP Run, at "
                        + "that address — not in this server. Blocked when the Draft is structurally invalid "
                        + "(SCHEMA_INVALID), when a change needs a data migration (SCHEMA_INCOMPATIBLE) or when "
                        + "it would destroy data (DESTRUCTIVE_CHANGE_NOT_ALLOWED). No code is generated and "
                        + "nothing is deployed.",
                Schemas.object(
                        Schemas.properties("applicationId",
                                Schemas.string("Id da aplicação; use list_applications se não souber")),
                        "applicationId"
                ),
                args -> {
                    // Publication runs first, and the endpoint is looked up only afterwards. If
                    // publishApplication throws, the lambda exits with no endpoint and no payload.
                    PublicationResult result = publishApplication.publishApplication(
                            new PublishApplicationCommand(callers.currentCaller().ownerId(), applicationId.require(args)));

                    // Records are created in the Run, so hand back its address with the result.
                    String endpoint = run.endpointOf(result.applicationId().value());

                    // Copying into a LinkedHashMap gives this code a map it can add to. It keeps
                    // the publication entries first, in their iteration order, with the two extra
                    // keys after them.
                    Map<String, Object> payload = new LinkedHashMap<>(Payloads.publication(result));
                    // put replaces any entry Payloads.publication may already have under this key.
                    payload.put("mcpEndpoint", endpoint);
                    // The hint embeds the same endpoint string, so it always matches mcpEndpoint.
                    payload.put("nextStep",
                            "A aplicação está no ar. Para criar e consultar registros, conecte um segundo "
                                    + "servidor MCP em " + endpoint + ": lá cada entidade vira ferramentas "
                                    + "próprias, como create_cliente e list_clientes. Este servidor, o Studio, "
                                    + "só modela a estrutura.");
                    return ToolResult.of(payload);
                }
        );
    }
}
