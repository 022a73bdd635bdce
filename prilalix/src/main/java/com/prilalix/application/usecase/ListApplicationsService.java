/*
 * Returns the Applications that the repository finds for the query's owner, wrapped in an
 * ApplicationListResult, and refuses a query that has no owner.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.prilalix.application.command.ListApplicationsQuery;
import com.prilalix.application.port.in.ListApplicationsUseCase;
import com.prilalix.application.port.out.ApplicationRepository;
import com.prilalix.application.result.ApplicationListResult;

/** Lists the Applications owned by the query's owner. */
public class ListApplicationsService implements ListApplicationsUseCase {

    private final ApplicationRepository applications;

    public ListApplicationsService(ApplicationRepository applications) {
        this.applications = applications;
    }

    @Override
    public ApplicationListResult listApplications(ListApplicationsQuery query) {
        // A missing owner is reported as UNAUTHORIZED before the repository is consulted, so
        // findAllByOwner is never called with null.
        if (query.ownerId() == null) {
            throw new DomainException(ErrorCode.UNAUTHORIZED, "no owner is associated with this connection");
        }
        return new ApplicationListResult(applications.findAllByOwner(query.ownerId()));
    }
}
