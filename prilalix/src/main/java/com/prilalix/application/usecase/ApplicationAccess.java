package com.prilalix.application.usecase;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.OwnerId;
import com.prilalix.application.port.out.ApplicationRepository;
import com.prilalix.application.port.out.SchemaRepository;

import java.time.Clock;
import java.util.Map;

/**
 * Loads an application or its draft under the caller's ownership, and persists draft changes.
 */
public class ApplicationAccess {

  private final ApplicationRepository applications;
  private final SchemaRepository schemas;
  private final Clock clock;

  public ApplicationAccess(
      ApplicationRepository applications, SchemaRepository schemas, Clock clock) {
    this.applications = applications;
    this.schemas = schemas;
    this.clock = clock;
  }

  /**
   * Loads an application that the caller owns. Fails with UNAUTHORIZED without an owner, and with
   * APPLICATION_NOT_FOUND when the application is missing or owned by someone else.
   */
  public Application require(OwnerId ownerId, ApplicationId applicationId) {
    // A missing owner is rejected before any lookup, so an anonymous caller gets UNAUTHORIZED
    // rather than APPLICATION_NOT_FOUND.
    if (ownerId == null) {
      throw new DomainException(
          ErrorCode.UNAUTHORIZED, "no owner is associated with this connection");
    }
    // An application owned by someone else fails with the same APPLICATION_NOT_FOUND as a missing
    // one, so the error does not tell the caller the id exists.
    return applications
        .findById(applicationId)
        .filter(application -> application.isOwnedBy(ownerId))
        .orElseThrow(
            () ->
                new DomainException(
                    ErrorCode.APPLICATION_NOT_FOUND,
                    "Application not found: " + applicationId.value(),
                    Map.of("applicationId", applicationId.value())));
  }

  /** Loads the editable draft of an application. */
  public SchemaDefinition draftOf(ApplicationId applicationId) {
    // No ownership check happens here. Callers pass the id of an application already returned by
    // require.
    return schemas.loadDraft(applicationId);
  }

  /** Persists a modified draft and saves the application touched at the current instant. */
  public void saveDraft(Application application, SchemaDefinition draft) {
    // The draft is written first. Then the application is saved with its touch instant taken from
    // the injected clock, so tests can fix the time.
    schemas.saveDraft(draft);
    applications.save(application.touched(clock.instant()));
  }

  /**
   * These accessors let services reach the repositories directly, for example to load the
   * published schema.
   */
  public Clock clock() {
    return clock;
  }

  public ApplicationRepository applications() {
    return applications;
  }

  public SchemaRepository schemas() {
    return schemas;
  }
}
