/*
 * Provides four tools that create, fetch, list and describe applications. Each tool pairs a schema
 * built with Schemas with a handler lambda. The handler calls one use case with the current
 * caller's ownerId and turns the result into a map payload. runLocation appends the run details to
 * every payload. get_application and describe_application resolve the id through
 * ApplicationIdArgument, so a missing id yields an error listing the caller's applications.
 */
package com.prilalix.adapter.in.mcp.tools;

import com.quanebex.metamodel.model.Application;
import com.quanebex.transport.McpTool;
import com.quanebex.transport.Schemas;
import com.quanebex.transport.SimpleTool;
import com.quanebex.transport.ToolResult;
import com.prilalix.adapter.in.mcp.Payloads;
import com.prilalix.adapter.in.mcp.RunLocator;
import com.prilalix.application.command.CreateApplicationCommand;
import com.prilalix.application.command.DescribeApplicationQuery;
import com.prilalix.application.command.GetApplicationQuery;
import com.prilalix.application.command.ListApplicationsQuery;
import com.prilalix.application.command.SchemaStage;
import com.prilalix.application.port.in.CreateApplicationUseCase;
import com.prilalix.application.port.in.DescribeApplicationUseCase;
import com.prilalix.application.port.in.GetApplicationUseCase;
import com.prilalix.application.port.in.ListApplicationsUseCase;
import com.prilalix.application.result.DescribeApplicationResult;
import com.prilalix.infrastructure.security.CallerResolver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tools that create, fetch, list and describe applications. Each also reports where the
 * application is used in the MCP Run.
 */
public class ApplicationTools implements ToolProvider {

    private final CreateApplicationUseCase createApplication;
    private final GetApplicationUseCase getApplication;
    private final ListApplicationsUseCase listApplications;
    private final DescribeApplicationUseCase describeApplication;
    private final CallerResolver callers;
    private final RunLocator run;
    private final ApplicationIdArgument applicationId;

    public ApplicationTools(CreateApplicationUseCase createApplication,
                            GetApplicationUseCase getApplication,
                            ListApplicationsUseCase listApplications,
                            DescribeApplicationUseCase describeApplication,
                            CallerResolver callers,
                            RunLocator run) {
        // Built from the same list use case and caller resolver that list_applications uses. As a
        // result, the applications named in a missing-id error match what list_applications would
        // return.
        this.applicationId = new ApplicationIdArgument(listApplications, callers);
        this.createApplication = createApplication;
        this.getApplication = getApplication;
        this.listApplications = listApplications;
        this.describeApplication = describeApplication;
        this.callers = callers;
        this.run = run;
    }

    @Override
    public List<McpTool> tools() {
        // This order is the order StudioMcpServer registers and lists these tools. Any of these
        // names reappearing in another provider makes server construction fail.
        return List.of(createApplicationTool(), getApplicationTool(), listApplicationsTool(),
                describeTool());
    }

    /** The MCP Run endpoint, once the application is live, and a hint on how to use it. */
    private Map<String, Object> runLocation(Application application) {
        // mcpEndpoint is added only when the application is live, and it is left out rather than
        // set to null. howToUse is always present. Insertion order puts the endpoint first.
        Map<String, Object> location = new LinkedHashMap<>();
        if (run.isLive(application)) {
            location.put("mcpEndpoint", run.endpointOf(application.id().value()));
        }
        location.put("howToUse", run.hintFor(application));
        return location;
    }

    private McpTool createApplicationTool() {
        // name is the only required property; description may be omitted.
        var schema = Schemas.object(Schemas.properties(
                "name", Schemas.string("Name of the application, e.g. 'Controle de Vendas'", 1, 120),
                "description", Schemas.string("What the application is for")
        ), "name");

        return new SimpleTool("create_application", "Create application",
                "Creates a new application with an empty Draft definition and schemaRevision 0. "
                        + "Returns the applicationId that every other tool needs, and the address "
                        + "where the application will be usable once published. Names are free "
                        + "text and must be unique for the caller.", schema, arguments -> {
            // The owner comes from the current caller, not from the arguments, and the schema
            // offers no owner property. A created application therefore always belongs to whoever
            // made the call.
            var result = createApplication.createApplication(new CreateApplicationCommand(
                    callers.currentCaller().ownerId(),
                    arguments.requireString("name"),
                    arguments.optionalString("description")));
            // The base payload is copied into a mutable map so the run keys can be appended.
            // putAll overwrites any base key with the same name.
            Map<String, Object> payload = new LinkedHashMap<>(Payloads.application(result));
            payload.putAll(runLocation(result.application()));
            return ToolResult.of(payload);
        });
    }

    private McpTool getApplicationTool() {
        var schema = Schemas.object(Schemas.properties(
                "applicationId", Schemas.string("Id da aplicação; use list_applications se não souber")
        ), "applicationId");

        return new SimpleTool("get_application", "Get application",
                "Returns an application's metadata: state, schemaRevision, element counts and "
                        + "whether the Draft still differs from what is published.", schema,
                arguments -> {
                    // require runs while the query is being built. A missing id therefore throws
                    // the guiding error before getApplication is ever called.
                    var result = getApplication.getApplication(new GetApplicationQuery(
                            callers.currentCaller().ownerId(),
                            applicationId.require(arguments)));
                    Map<String, Object> payload = new LinkedHashMap<>(Payloads.application(result));
                    payload.putAll(runLocation(result.application()));
                    return ToolResult.of(payload);
                });
    }

    private McpTool listApplicationsTool() {
        // Declares no properties; the owner alone scopes the listing.
        var schema = Schemas.object(Schemas.properties());
        return new SimpleTool("list_applications", "List applications",
                "Lists the applications owned by the caller: id, state, schemaRevision and the "
                        + "address where each published one is used. Call this first when you do "
                        + "not have an applicationId at hand.", schema, arguments -> {
            var result = listApplications.listApplications(
                    new ListApplicationsQuery(callers.currentCaller().ownerId()));
            Map<String, Object> payload = new LinkedHashMap<>();
            // runLocation is evaluated per application, so each entry reports its own live status
            // and endpoint.
            payload.put("applications", result.applications().stream()
                    .map(application -> {
                        Map<String, Object> entry =
                                new LinkedHashMap<>(Payloads.applicationSummary(application));
                        entry.putAll(runLocation(application));
                        return entry;
                    })
                    .toList());
            return ToolResult.of(payload);
        });
    }

    private McpTool describeTool() {
        var schema = Schemas.object(Schemas.properties(
                "applicationId", Schemas.string("Id da aplicação; use list_applications se não souber"),
                "stage", Schemas.enumeration("Which definition to describe; defaults to DRAFT",
                        "DRAFT", "PUBLISHED"),
                "includeInactive", Schemas.bool("Include deactivated elements; defaults to false")
        ), "applicationId");

        return new SimpleTool("describe_application", "Describe application",
                "Returns the whole structure of an application as a compact text block: entities, "
                        + "fields, enums and relations, each with its internal id. This is the "
                        + "discovery tool to call before changing anything. It also reports where "
                        + "the application is used: records live in the MCP Run, at a separate "
                        + "endpoint, not in this server.", schema, arguments -> {
            // includeInactive falls back to false when omitted. stage is optional here, and the
            // schema text says DRAFT is the default.
            DescribeApplicationResult result = describeApplication.describeApplication(
                    new DescribeApplicationQuery(
                            callers.currentCaller().ownerId(),
                            applicationId.require(arguments),
                            arguments.optionalEnum("stage", SchemaStage::from),
                            arguments.booleanOr("includeInactive", false)));
            // The text part is the structure followed by the usage hint on a new line. The
            // structured payload keeps them apart: the bare structure goes under "structure" and
            // the hint under howToUse.
            String text = result.text() + "\n" + run.hintFor(result.application());
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("applicationId", result.application().id().value());
            payload.put("name", result.application().name());
            // Read from the result rather than the request, so the payload names the stage that
            // was actually described, including when stage was omitted.
            payload.put("stage", result.stage().name());
            payload.put("schemaRevision", result.application().schemaRevision().value());
            payload.put("structure", result.text());
            payload.putAll(runLocation(result.application()));
            return ToolResult.of(text, payload);
        });
    }
}
