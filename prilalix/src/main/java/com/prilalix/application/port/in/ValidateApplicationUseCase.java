/*
 * Inbound port answering a ValidateApplicationQuery with a ValidationResult for the application.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.ValidateApplicationQuery;
import com.prilalix.application.result.ValidationResult;

public interface ValidateApplicationUseCase {
    ValidationResult validateApplication(ValidateApplicationQuery query);
}
