package com.prilalix.domain.service;

import java.util.List;

/** The outcome of a structural validation: errors block publication, warnings do not. */
public record ValidationReport(List<ValidationIssue> errors, List<ValidationIssue> warnings) {

    public ValidationReport {
        errors = List.copyOf(errors == null ? List.of() : errors);
        warnings = List.copyOf(warnings == null ? List.of() : warnings);
    }

    public static ValidationReport of(List<ValidationIssue> errors, List<ValidationIssue> warnings) {
        return new ValidationReport(errors, warnings);
    }

    /** Valid when there is no error, whatever the warnings. */
    public boolean valid() {
        return errors.isEmpty();
    }
}
