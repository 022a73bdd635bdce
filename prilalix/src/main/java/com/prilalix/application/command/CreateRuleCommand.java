/*
 * Carries a new rule for an entity: its name, quantifier, target entity, predicate list, optional
 * condition and message.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.model.RuleCondition;
import com.quanebex.metamodel.model.RulePredicate;
import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.OwnerId;
import com.quanebex.metamodel.valueobject.Quantifier;

import java.util.List;

public record CreateRuleCommand(
        OwnerId ownerId,
        ApplicationId applicationId,
        EntityId entityId,
        String name,
        Quantifier quantifier,
        EntityId targetEntityId,
        List<RulePredicate> predicates,
        RuleCondition condition,
        String message) {

    public CreateRuleCommand {
        // A null list becomes empty, and List.copyOf makes an unmodifiable copy that rejects null
        // elements.
        predicates = List.copyOf(predicates == null ? List.of() : predicates);
    }
}
