/*
 * Inbound port answering a ListApplicationsQuery with an ApplicationListResult for the owner.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.ListApplicationsQuery;
import com.prilalix.application.result.ApplicationListResult;

public interface ListApplicationsUseCase {
    ApplicationListResult listApplications(ListApplicationsQuery query);
}
