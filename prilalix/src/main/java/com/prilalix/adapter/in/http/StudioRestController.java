/*
 * Exposes application operations as JSON (and one plain-text view) under /api/applications. Each
 * handler asks CallerResolver for the current caller's owner id and packs it, with the path id and
 * any query parameters, into a command or query record. It then calls the matching use case and
 * renders the result through Payloads. The controller holds no per-request state; its only fields
 * are the collaborators passed to the constructor. Exceptions from the use cases, ApplicationId.of
 * or SchemaStage.from are not caught here; they reach DomainExceptionHandler in this package,
 * which turns them into status codes and {code, message, details} bodies.
 */
package com.prilalix.adapter.in.http;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.prilalix.adapter.in.mcp.Payloads;
import com.prilalix.application.command.CheckCompatibilityQuery;
import com.prilalix.application.command.CreateApplicationCommand;
import com.prilalix.application.command.DescribeApplicationQuery;
import com.prilalix.application.command.GetApplicationQuery;
import com.prilalix.application.command.ListApplicationsQuery;
import com.prilalix.application.command.PublishApplicationCommand;
import com.prilalix.application.command.SchemaStage;
import com.prilalix.application.command.ValidateApplicationQuery;
import com.prilalix.application.port.in.CheckCompatibilityUseCase;
import com.prilalix.application.port.in.CreateApplicationUseCase;
import com.prilalix.application.port.in.DescribeApplicationUseCase;
import com.prilalix.application.port.in.GetApplicationUseCase;
import com.prilalix.application.port.in.ListApplicationsUseCase;
import com.prilalix.application.port.in.PublishApplicationUseCase;
import com.prilalix.application.port.in.ValidateApplicationUseCase;
import com.prilalix.application.result.ApplicationListResult;
import com.prilalix.application.result.ApplicationResult;
import com.prilalix.infrastructure.security.CallerResolver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST surface for applications — listing, creation, detail and the read views (structure, validation,
 * compatibility) plus publication. Every route resolves the
 * {@linkplain CallerResolver#currentCaller() current caller} and is scoped to their account through the
 * {@code application} use cases.
 */
@RestController
@RequestMapping(path = "/api/applications", produces = MediaType.APPLICATION_JSON_VALUE)
public class StudioRestController {

    /**
     * Each route uses one use case. callers is asked again on every request, so the owner id
     * always belongs to the request being served and is never cached on the controller.
     */
    private final CreateApplicationUseCase createApplication;
    private final GetApplicationUseCase getApplication;
    private final ListApplicationsUseCase listApplications;
    private final DescribeApplicationUseCase describeApplication;
    private final ValidateApplicationUseCase validateApplication;
    private final CheckCompatibilityUseCase checkCompatibility;
    private final PublishApplicationUseCase publishApplication;
    private final CallerResolver callers;

    /**
     * Every collaborator comes in through the constructor, so there is no setter-based wiring and
     * the fields never change after construction.
     */
    public StudioRestController(CreateApplicationUseCase createApplication,
                                GetApplicationUseCase getApplication,
                                ListApplicationsUseCase listApplications,
                                DescribeApplicationUseCase describeApplication,
                                ValidateApplicationUseCase validateApplication,
                                CheckCompatibilityUseCase checkCompatibility,
                                PublishApplicationUseCase publishApplication,
                                CallerResolver callers) {
        this.createApplication = createApplication;
        this.getApplication = getApplication;
        this.listApplications = listApplications;
        this.describeApplication = describeApplication;
        this.validateApplication = validateApplication;
        this.checkCompatibility = checkCompatibility;
        this.publishApplication = publishApplication;
        this.callers = callers;
    }

    /** Request body for {@code POST /api/applications}. */
    public record CreateApplicationRequest(String name, String description) {
    }

    /**
     * The summaries are wrapped under an "applications" key, so the body is a JSON object rather
     * than a bare array; an account with no applications answers {"applications": []}.
     */
    @GetMapping
    public Map<String, Object> list() {
        ApplicationListResult result = listApplications.listApplications(
                new ListApplicationsQuery(callers.currentCaller().ownerId()));
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("applications", result.applications().stream().map(Payloads::applicationSummary).toList());
        return payload;
    }

    /**
     * The request's name and description go to the use case unchanged, and any checks on them are
     * the use case's job. A body that is not readable JSON fails before this method runs, with
     * HttpMessageNotReadableException, which the advice maps to 400.
     */
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> create(@RequestBody CreateApplicationRequest request) {
        ApplicationResult result = createApplication.createApplication(new CreateApplicationCommand(
                callers.currentCaller().ownerId(), request.name(), request.description()));
        // Answers 201 Created with the detailed view of the new application; no Location header is
        // set.
        return ResponseEntity.status(HttpStatus.CREATED).body(Payloads.application(result));
    }

    /**
     * The owner id travels with the application id so the lookup is scoped to the caller's
     * account, as the class comment states.
     */
    @GetMapping("/{applicationId}")
    public Map<String, Object> get(@PathVariable String applicationId) {
        return Payloads.application(getApplication.getApplication(
                new GetApplicationQuery(callers.currentCaller().ownerId(), ApplicationId.of(applicationId))));
    }

    /** Structure of the requested stage (draft by default) as plain text. */
    @GetMapping(path = "/{applicationId}/structure", produces = MediaType.TEXT_PLAIN_VALUE)
    public String structure(@PathVariable String applicationId,
                            @RequestParam(defaultValue = "DRAFT") String stage,
                            @RequestParam(defaultValue = "false") boolean includeInactive) {
        // stage defaults to "DRAFT" and is converted by SchemaStage.from; includeInactive defaults
        // to false, and a non-boolean value fails binding with TypeMismatchException, which
        // becomes 400. Only the result's text() is returned, sent as text/plain rather than JSON.
        return describeApplication.describeApplication(new DescribeApplicationQuery(
                callers.currentCaller().ownerId(), ApplicationId.of(applicationId),
                SchemaStage.from(stage), includeInactive)).text();
    }

    /**
     * Read-only view that renders the use case's report through Payloads.validation, listing
     * errors and warnings.
     */
    @GetMapping("/{applicationId}/validation")
    public Map<String, Object> validate(@PathVariable String applicationId) {
        return Payloads.validation(validateApplication.validateApplication(
                new ValidateApplicationQuery(callers.currentCaller().ownerId(), ApplicationId.of(applicationId))));
    }

    /**
     * Read-only view of how the draft compares with the last publication, rendered by
     * Payloads.compatibility.
     */
    @GetMapping("/{applicationId}/compatibility")
    public Map<String, Object> compatibility(@PathVariable String applicationId) {
        return Payloads.compatibility(checkCompatibility.checkCompatibility(
                new CheckCompatibilityQuery(callers.currentCaller().ownerId(), ApplicationId.of(applicationId))));
    }

    /**
     * Publication is a POST because it changes state, yet it answers 200 with the publication
     * payload, not 201.
     */
    @PostMapping("/{applicationId}/publication")
    public Map<String, Object> publish(@PathVariable String applicationId) {
        return Payloads.publication(publishApplication.publishApplication(
                new PublishApplicationCommand(callers.currentCaller().ownerId(), ApplicationId.of(applicationId))));
    }
}
