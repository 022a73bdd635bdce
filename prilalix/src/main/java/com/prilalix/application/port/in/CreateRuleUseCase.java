/*
 * Inbound port taking a CreateRuleCommand and returning a RuleResult.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.CreateRuleCommand;
import com.prilalix.application.result.RuleResult;

public interface CreateRuleUseCase {
    RuleResult createRule(CreateRuleCommand command);
}
