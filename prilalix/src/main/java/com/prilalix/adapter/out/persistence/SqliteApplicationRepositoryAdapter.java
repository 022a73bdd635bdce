/*
 * Maps Application aggregates to and from rows of the applications table through a JdbcTemplate.
 * The three finders share one column list and one row mapper, so a column added to COLUMNS must
 * also be read in mapper() and written in insertOrUpdate. save performs an upsert keyed on id. It
 * turns a violation of the owner-and-name unique index into a domain error, and other database
 * failures pass through unchanged. Timestamps are stored as ISO-8601 text from Instant.toString
 * and read back with Instant.parse.
 */
package com.prilalix.adapter.out.persistence;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.ApplicationState;
import com.quanebex.metamodel.valueobject.OwnerId;
import com.quanebex.metamodel.valueobject.SchemaRevision;
import com.prilalix.application.port.out.ApplicationRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * {@link ApplicationRepository} backed by SQLite.
 */
public class SqliteApplicationRepositoryAdapter implements ApplicationRepository {

    /**
     * Every column that mapper() reads by name must appear here, since all three SELECTs project
     * exactly this list.
     */
    private static final String COLUMNS =
        "id, owner_id, name, description, state, schema_revision, "
            + "created_at, updated_at, published_at";

    private final JdbcTemplate jdbc;

    public SqliteApplicationRepositoryAdapter(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public Optional<Application> findById(ApplicationId applicationId) {
        // The query returns a list, and findFirst yields an empty Optional when no row matches, so
        // an unknown id is not an error.
        return jdbc.query("SELECT " + COLUMNS + " FROM applications WHERE id = ?",
                mapper(), applicationId.value())
            .stream().findFirst();
    }

    @Override
    public Optional<Application> findByOwnerAndName(OwnerId ownerId, String name) {
        // Both sides go through lower(), so "Orders" and "orders" under the same owner match the
        // same row, and names belonging to other owners are never considered.
        return jdbc.query("SELECT " + COLUMNS
                    + " FROM applications WHERE owner_id = ?"
                    + " AND lower(name) = lower(?)",
                mapper(), ownerId.value(), name)
            .stream().findFirst();
    }

    @Override
    public List<Application> findAllByOwner(OwnerId ownerId) {
        // Rows come back ordered by the stored created_at text, and an owner with no applications
        // yields an empty list.
        return jdbc.query("SELECT " + COLUMNS
                    + " FROM applications WHERE owner_id = ? ORDER BY created_at",
                mapper(), ownerId.value());
    }

    @Override
    public Application save(Application application) {
        try {
            // The same instance is returned as given, because the row write does not change the
            // aggregate.
            insertOrUpdate(application);
            return application;
        } catch (DataAccessException failure) {
            // Only the owner-and-name unique index is translated: for example, saving a second id
            // named "Orders" for the same owner lands here and raises DUPLICATE_APPLICATION_NAME
            // with the name in the details map.
            if (isUniqueNameViolation(failure)) {
                throw new DomainException(ErrorCode.DUPLICATE_APPLICATION_NAME,
                        "an application named '" + application.name() + "' already exists",
                        Map.of("name", application.name()));
            }
            throw failure;
        }
    }

    private void insertOrUpdate(Application application) {
        // On an existing id only the columns in the SET clause are overwritten, so owner_id and
        // created_at keep the values from the first insert even if the aggregate carries different
        // ones. State is written as the enum constant name, and published_at is written as NULL
        // when unset.
        jdbc.update(
            "INSERT INTO applications (id, owner_id, name, description, state, schema_revision,\n"
                + "                          created_at, updated_at, published_at)\n"
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)\n"
                + "ON CONFLICT(id) DO UPDATE SET\n"
                + "    name            = excluded.name,\n"
                + "    description     = excluded.description,\n"
                + "    state           = excluded.state,\n"
                + "    schema_revision = excluded.schema_revision,\n"
                + "    updated_at      = excluded.updated_at,\n"
                + "    published_at    = excluded.published_at\n",
            application.id().value(),
            application.ownerId().value(),
            application.name(),
            application.description(),
            application.state().name(),
            application.schemaRevision().value(),
            application.createdAt().toString(),
            application.updatedAt().toString(),
            application.publishedAt() == null ? null : application.publishedAt().toString());
    }

    // The violated unique index is named in the driver's message.
    private boolean isUniqueNameViolation(DataAccessException failure) {
        // getMostSpecificCause reaches the innermost driver exception, and a cause without a
        // message counts as no match, so the original failure is rethrown.
        String message = failure.getMostSpecificCause().getMessage();
        return message != null && message.contains("ux_applications_owner_name");
    }

    private RowMapper<Application> mapper() {
        // This reverses insertOrUpdate: state goes through ApplicationState.valueOf, so a stored
        // name with no matching constant throws IllegalArgumentException.
        return (rs, rowNum) -> new Application(
            ApplicationId.of(rs.getString("id")),
            OwnerId.of(rs.getString("owner_id")),
            rs.getString("name"),
            rs.getString("description"),
            ApplicationState.valueOf(rs.getString("state")),
            SchemaRevision.of(rs.getInt("schema_revision")),
            instant(rs, "created_at"),
            instant(rs, "updated_at"),
            instant(rs, "published_at"));
    }

    private Instant instant(ResultSet rs, String column) throws SQLException {
        String value = rs.getString(column);
        // A NULL column, such as published_at for an unpublished application, becomes a null
        // Instant instead of a parse failure.
        return value == null ? null : Instant.parse(value);
    }
}
