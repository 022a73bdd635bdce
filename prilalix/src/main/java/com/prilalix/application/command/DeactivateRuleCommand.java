/*
 * Identifies one rule to deactivate by owner, application and rule identifiers alone.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.OwnerId;
import com.quanebex.metamodel.valueobject.RuleId;

public record DeactivateRuleCommand(OwnerId ownerId, ApplicationId applicationId, RuleId ruleId) {}
