/*
 * Inbound port taking an UpdateFieldCommand and returning a FieldResult.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.UpdateFieldCommand;
import com.prilalix.application.result.FieldResult;

public interface UpdateFieldUseCase {
    FieldResult updateField(UpdateFieldCommand command);
}
