/*
 * Holds an unmodifiable copy of a list of applications, with a null list stored as empty.
 */
package com.prilalix.application.result;

import com.quanebex.metamodel.model.Application;

import java.util.List;

public record ApplicationListResult(List<Application> applications) {
    public ApplicationListResult {
        applications = List.copyOf(applications == null ? List.of() : applications);
    }
}
