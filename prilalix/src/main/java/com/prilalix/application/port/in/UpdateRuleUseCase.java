/*
 * Inbound port taking an UpdateRuleCommand and returning a RuleResult.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.UpdateRuleCommand;
import com.prilalix.application.result.RuleResult;

public interface UpdateRuleUseCase {
    RuleResult updateRule(UpdateRuleCommand command);
}
