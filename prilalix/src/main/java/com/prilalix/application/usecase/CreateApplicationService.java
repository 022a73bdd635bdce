/*
 * Creates a new application for an owner and stores it along with an empty draft schema. The
 * service first rejects a missing owner, then normalizes the name with Names.requireTitle and
 * refuses a name the owner already uses. Next it builds the application stamped with the clock's
 * current instant. It works on the repositories directly rather than through ApplicationAccess,
 * because no application exists yet to load. Saving the application and its empty draft both
 * happen inside a single UnitOfWork.execute call.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.Names;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.ApplicationId;
import com.prilalix.application.command.CreateApplicationCommand;
import com.prilalix.application.port.in.CreateApplicationUseCase;
import com.prilalix.application.port.out.ApplicationRepository;
import com.prilalix.application.port.out.SchemaRepository;
import com.prilalix.application.port.out.UnitOfWork;
import com.prilalix.application.result.ApplicationResult;

import java.time.Clock;
import java.util.Map;

/** Creates an application together with its empty draft. */
public class CreateApplicationService implements CreateApplicationUseCase {

  private final ApplicationRepository applications;
  private final SchemaRepository schemas;
  private final UnitOfWork unitOfWork;
  private final Clock clock;

  public CreateApplicationService(
      ApplicationRepository applications,
      SchemaRepository schemas,
      UnitOfWork unitOfWork,
      Clock clock) {
    this.applications = applications;
    this.schemas = schemas;
    this.unitOfWork = unitOfWork;
    this.clock = clock;
  }

  @Override
  public ApplicationResult createApplication(CreateApplicationCommand command) {
    // This is the same UNAUTHORIZED check that ApplicationAccess.require makes. It must come
    // first, because the owner id is used in the duplicate lookup below.
    if (command.ownerId() == null) {
      throw new DomainException(
          ErrorCode.UNAUTHORIZED, "no owner is associated with this connection");
    }

    String name = Names.requireTitle(command.name(), "application name");
    // The duplicate lookup uses the name returned by requireTitle, not the raw command value. The
    // error details carry the id of the application that already holds that name.
    applications
        .findByOwnerAndName(command.ownerId(), name)
        .ifPresent(
            existing -> {
              throw new DomainException(
                  ErrorCode.DUPLICATE_APPLICATION_NAME,
                  "an application named '" + name + "' already exists",
                  Map.of("applicationId", existing.id().value()));
            });

    Application application =
        Application.create(
            ApplicationId.generate(),
            command.ownerId(),
            name,
            command.description(),
            clock.instant());

    // All checks above run before the unit of work, so a rejected command writes nothing.
    return unitOfWork.execute(
        () -> {
          Application saved = applications.save(application);
          // The empty draft is keyed by the id of the application the repository returned, not by
          // the local object.
          schemas.saveDraft(SchemaDefinition.empty(saved.id()));
          // A newly created application reports zeros for the three counts and false for the flag,
          // without reading anything back.
          return new ApplicationResult(saved, 0, 0, 0, false);
        });
  }
}
