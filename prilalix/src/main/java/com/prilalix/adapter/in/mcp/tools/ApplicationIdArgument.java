/*
 * Resolves the applicationId tool argument. When the argument is absent, it throws an
 * invalid-argument error built from the caller's own applications instead of returning a value.
 * The error takes one of three shapes, depending on whether the caller owns zero, one or several
 * applications. The caller is resolved at call time, so each tool call sees its own owner.
 */
package com.prilalix.adapter.in.mcp.tools;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.transport.ToolArguments;
import com.prilalix.application.command.ListApplicationsQuery;
import com.prilalix.application.port.in.ListApplicationsUseCase;
import com.prilalix.infrastructure.security.CallerResolver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the {@code applicationId} argument. When it is missing, the error carries the caller's
 * applications: the single one they have, or the list of all of them.
 */
public class ApplicationIdArgument {

    private final ListApplicationsUseCase listApplications;
    private final CallerResolver callers;

    public ApplicationIdArgument(ListApplicationsUseCase listApplications, CallerResolver callers) {
        this.listApplications = listApplications;
        this.callers = callers;
    }

    /** The id the caller supplied; otherwise an error pointing at the caller's applications. */
    public ApplicationId require(ToolArguments arguments) {
        // When the id is present, it is parsed and returned at once, and the application list is
        // never queried.
        if (arguments.has("applicationId")) {
            return arguments.requireId("applicationId", ApplicationId::of);
        }

        // Fetched only on the missing-id path, and only for the current caller's ownerId.
        List<Application> owned = listApplications
                .listApplications(new ListApplicationsQuery(callers.currentCaller().ownerId()))
                .applications();

        // Even with exactly one application, require still throws. The message names that
        // application, and the details carry its id so the client can retry with it.
        if (owned.size() == 1) {
            throw new DomainException(ErrorCode.INVALID_ARGUMENT,
                    "informe applicationId. Você tem uma única aplicação: "
                            + owned.getFirst().name()
                            + " (" + owned.getFirst().id().value() + ")",
                    Map.of("applicationId", owned.getFirst().id().value()));
        }

        // With no applications, the error points to create_application and carries no details map.
        if (owned.isEmpty()) {
            throw new DomainException(ErrorCode.INVALID_ARGUMENT,
                    "informe applicationId. Você ainda não tem nenhuma aplicação — "
                            + "crie uma com create_application.");
        }

        // With two or more applications, each entry holds applicationId followed by name, in the
        // order the use case returned them. The entries are exposed under "available".
        List<Map<String, Object>> options = owned.stream()
                .map(application -> {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("applicationId", application.id().value());
                    entry.put("name", application.name());
                    return entry;
                })
                .toList();
        throw new DomainException(ErrorCode.INVALID_ARGUMENT,
                "informe applicationId. Suas aplicações estão em 'available'.",
                Map.of("available", options));
    }
}
