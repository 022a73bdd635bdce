/*
 * Inbound port taking a DeactivateFieldCommand and returning the field's result.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.DeactivateFieldCommand;
import com.prilalix.application.result.FieldResult;

public interface DeactivateFieldUseCase {
    FieldResult deactivateField(DeactivateFieldCommand command);
}
