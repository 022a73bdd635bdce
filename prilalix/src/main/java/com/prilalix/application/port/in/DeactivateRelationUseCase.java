/*
 * Inbound port taking a DeactivateRelationCommand and returning the affected relation's result.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.DeactivateRelationCommand;
import com.prilalix.application.result.RelationResult;

public interface DeactivateRelationUseCase {
    RelationResult deactivateRelation(DeactivateRelationCommand command);
}
