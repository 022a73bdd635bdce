/*
 * Runs the SchemaValidator over an Application's Draft and returns the report together with the
 * Application id.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.prilalix.application.command.ValidateApplicationQuery;
import com.prilalix.application.port.in.ValidateApplicationUseCase;
import com.prilalix.application.result.ValidationResult;
import com.prilalix.domain.service.SchemaValidator;

public class ValidateApplicationService implements ValidateApplicationUseCase {

    private final ApplicationAccess access;
    private final SchemaValidator validator;

    public ValidateApplicationService(ApplicationAccess access, SchemaValidator validator) {
        this.access = access;
        this.validator = validator;
    }

    @Override
    public ValidationResult validateApplication(ValidateApplicationQuery query) {
        Application application = access.require(query.ownerId(), query.applicationId());
        // An invalid report is returned here rather than thrown, unlike in publishing, so callers
        // can check the Draft without attempting a publish.
        return new ValidationResult(application.id(), validator.validate(access.draftOf(application.id())));
    }
}
