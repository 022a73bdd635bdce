/*
 * Carries an application's compatibility report and whether this would be its first publication.
 * compatible() reads the report.
 */
package com.prilalix.application.result;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.prilalix.domain.service.CompatibilityReport;

public record CompatibilityResult(
        ApplicationId applicationId,
        boolean firstPublication,
        CompatibilityReport report) {

    public boolean compatible() {
        return report.compatible();
    }
}
