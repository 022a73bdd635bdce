/*
 * Deactivates one business rule of an owned draft by replacing it with its deactivated form and
 * saving through ApplicationAccess.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.RuleDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.DeactivateRuleCommand;
import com.prilalix.application.port.in.DeactivateRuleUseCase;
import com.prilalix.application.result.RuleResult;

/** Deactivates a business rule; the rule stays in the draft. */
public class DeactivateRuleService implements DeactivateRuleUseCase {

  private final ApplicationAccess access;

  public DeactivateRuleService(ApplicationAccess access) {
    this.access = access;
  }

  @Override
  public RuleResult deactivateRule(DeactivateRuleCommand command) {
    Application application = access.require(command.ownerId(), command.applicationId());
    SchemaDefinition draft = access.draftOf(application.id());

    // An unknown rule id makes requireRule fail before anything is saved.
    RuleDefinition rule = draft.requireRule(command.ruleId()).deactivate();
    access.saveDraft(application, draft.replaceRule(rule));

    return new RuleResult(application.id(), rule);
  }
}
