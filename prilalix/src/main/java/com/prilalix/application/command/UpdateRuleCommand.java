/*
 * Carries an update to one rule; besides nullable name, condition, message and active, a separate
 * boxed clearCondition flag accompanies the condition.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.model.RuleCondition;
import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.OwnerId;
import com.quanebex.metamodel.valueobject.RuleId;

public record UpdateRuleCommand(
        OwnerId ownerId,
        ApplicationId applicationId,
        RuleId ruleId,
        String name,
        RuleCondition condition,
        Boolean clearCondition,
        String message,
        Boolean active) {}
