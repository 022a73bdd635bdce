package com.prilalix.application.result;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.prilalix.domain.service.ValidationReport;

/** Structural validity is {@link #valid()}, taken from the report. */
public record ValidationResult(ApplicationId applicationId, ValidationReport report) {

    /**
     * Delegates to the report, so a null report makes this call throw.
     */
    public boolean valid() {
        return report.valid();
    }
}
