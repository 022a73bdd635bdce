/*
 * Adds a business rule, always created active, to an owned application's draft. Both the rule's
 * entity and any target entity must exist in the draft. The rule's condition is resolved against
 * the draft through RuleConditions before the rule is stored.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.RuleDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.RuleId;
import com.prilalix.application.command.CreateRuleCommand;
import com.prilalix.application.port.in.CreateRuleUseCase;
import com.prilalix.application.result.RuleResult;

/** Creates an active business rule in the draft. */
public class CreateRuleService implements CreateRuleUseCase {

  private final ApplicationAccess access;

  public CreateRuleService(ApplicationAccess access) {
    this.access = access;
  }

  @Override
  public RuleResult createRule(CreateRuleCommand command) {
    Application application = access.require(command.ownerId(), command.applicationId());
    SchemaDefinition draft = access.draftOf(application.id());

    draft.requireEntity(command.entityId());
    // The target entity is optional. When it is given, it must exist in the draft just like the
    // rule's own entity.
    if (command.targetEntityId() != null) {
      draft.requireEntity(command.targetEntityId());
    }

    // The condition is resolved against the draft and the rule's entity as an argument to the
    // constructor, so any failure there leaves the draft unsaved. The final true creates the rule
    // active.
    RuleDefinition rule =
        new RuleDefinition(
            RuleId.generate(),
            command.name(),
            command.entityId(),
            command.quantifier(),
            command.targetEntityId(),
            command.predicates(),
            RuleConditions.resolve(draft, command.entityId(), command.condition()),
            command.message(),
            true);

    access.saveDraft(application, draft.addRule(rule));

    return new RuleResult(application.id(), rule);
  }
}
