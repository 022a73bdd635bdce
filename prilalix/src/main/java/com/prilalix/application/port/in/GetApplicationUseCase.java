/*
 * Inbound port answering a GetApplicationQuery with one ApplicationResult.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.GetApplicationQuery;
import com.prilalix.application.result.ApplicationResult;

public interface GetApplicationUseCase {
    ApplicationResult getApplication(GetApplicationQuery query);
}
