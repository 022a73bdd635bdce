/*
 * Inbound port taking a CreateRelationCommand and returning a RelationResult for it.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.CreateRelationCommand;
import com.prilalix.application.result.RelationResult;

public interface CreateRelationUseCase {
    RelationResult createRelation(CreateRelationCommand command);
}
