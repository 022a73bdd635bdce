/*
 * Declares the outbound port for loading applications by id, by owner and name, or by owner alone,
 * and for saving their metadata. Single lookups return Optional when nothing matches.
 */
package com.prilalix.application.port.out;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.OwnerId;

import java.util.List;
import java.util.Optional;

public interface ApplicationRepository {

    Optional<Application> findById(ApplicationId id);

    Optional<Application> findByOwnerAndName(OwnerId ownerId, String name);

    List<Application> findAllByOwner(OwnerId ownerId);

    /** Persists the application metadata/state. Draft structure is saved through {@link SchemaRepository}. */
    Application save(Application application);
}
