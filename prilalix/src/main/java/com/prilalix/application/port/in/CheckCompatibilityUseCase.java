/*
 * Inbound port that checks an application's compatibility and returns a CompatibilityResult.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.CheckCompatibilityQuery;
import com.prilalix.application.result.CompatibilityResult;

public interface CheckCompatibilityUseCase {
    CompatibilityResult checkCompatibility(CheckCompatibilityQuery query);
}
