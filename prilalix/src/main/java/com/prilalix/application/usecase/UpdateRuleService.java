/*
 * Applies a partial update to one rule of an Application's Draft. A new condition is normalised
 * through RuleConditions against the Draft before it is stored, and the Draft is then saved with
 * the rule replaced.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.RuleDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.UpdateRuleCommand;
import com.prilalix.application.port.in.UpdateRuleUseCase;
import com.prilalix.application.result.RuleResult;

/** Updates a rule in the Draft and returns the updated rule. */
public class UpdateRuleService implements UpdateRuleUseCase {

    private final ApplicationAccess access;

    public UpdateRuleService(ApplicationAccess access) {
        this.access = access;
    }

    @Override
    public RuleResult updateRule(UpdateRuleCommand command) {
        Application application = access.require(command.ownerId(), command.applicationId());
        SchemaDefinition draft = access.draftOf(application.id());
        RuleDefinition rule = draft.requireRule(command.ruleId());

        if (command.name() != null) {
            rule = rule.rename(command.name());
        }
        // Clearing takes precedence: when clearCondition is true, any condition in the same
        // command is ignored. Boolean.TRUE.equals treats a null flag as false.
        if (Boolean.TRUE.equals(command.clearCondition())) {
            rule = rule.withCondition(null);
        } else if (command.condition() != null) {
            // The condition is resolved against the rule's own entity in the Draft, so a value for
            // an enum field given as a code is stored as that value's id.
            rule = rule.withCondition(RuleConditions.resolve(draft, rule.entityId(), command.condition()));
        }
        if (command.message() != null) {
            rule = rule.withMessage(command.message());
        }
        if (command.active() != null) {
            rule = command.active() ? rule.activate() : rule.deactivate();
        }

        access.saveDraft(application, draft.replaceRule(rule));
        return new RuleResult(application.id(), rule);
    }
}
