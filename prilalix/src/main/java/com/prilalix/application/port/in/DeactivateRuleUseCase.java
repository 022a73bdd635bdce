/*
 * Inbound port taking a DeactivateRuleCommand and returning the rule's result.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.DeactivateRuleCommand;
import com.prilalix.application.result.RuleResult;

public interface DeactivateRuleUseCase {
    RuleResult deactivateRule(DeactivateRuleCommand command);
}
