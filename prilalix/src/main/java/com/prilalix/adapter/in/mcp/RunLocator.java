package com.prilalix.adapter.in.mcp;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.valueobject.ApplicationState;

/**
 * Where a published application can be <em>operated</em> — i.e. where the MCP Run service serves the
 * entity tools for its records. This Studio only models the structure.
 */
public record RunLocator(String baseUrl) {

    /** Normalizes the Run base URL by stripping a trailing slash; a missing URL becomes empty. */
    public RunLocator {
        baseUrl = baseUrl == null ? "" : (baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl);
    }

    /**
     * The MCP endpoint of this application's operation tooling on the Run service.
     *
     * @param applicationId the application's id value
     * @return the URL an MCP client connects to in order to operate the application's records
     */
    public String endpointOf(String applicationId) {
        return baseUrl + "/run/" + applicationId + "/mcp";
    }

    /**
     * Whether the application is serving on the Run service, i.e. its model has been published.
     *
     * @param application the application
     * @return {@code true} when served on Run
     */
    public boolean isLive(Application application) {
        // Only the PUBLISHED state counts as live; every other state is not.
        return application.state() == ApplicationState.PUBLISHED;
    }

    /**
     * Human-oriented hint telling where records of this application live.
     *
     * @param application the application
     * @return where to store/query its data
     */
    public String hintFor(Application application) {
        // An unpublished application gets the publish_application pointer; only a live one is
        // given the Run endpoint.
        if (!isLive(application)) {
            return "Esta aplicação ainda não foi publicada. Rode publish_application para que ela passe a "
                    + "existir no MCP Run, onde os registros são criados e consultados.";
        }
        return "Para criar e consultar registros desta aplicação, conecte um segundo servidor MCP em "
                + endpointOf(application.id().value())
                + " — lá as entidades viram ferramentas como create_cliente, list_clientes e update_cliente. "
                + "O Studio, este servidor, só modela a estrutura.";
    }
}
