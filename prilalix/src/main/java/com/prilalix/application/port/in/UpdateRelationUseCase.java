/*
 * Inbound port taking an UpdateRelationCommand and returning the relation's result.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.UpdateRelationCommand;
import com.prilalix.application.result.RelationResult;

public interface UpdateRelationUseCase {
    RelationResult updateRelation(UpdateRelationCommand command);
}
