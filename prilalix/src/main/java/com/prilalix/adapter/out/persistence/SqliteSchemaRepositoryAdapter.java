/*
 * Stores one draft and one published schema definition per application, each as JSON text in its
 * own table beside its revision number. Definitions pass through SchemaDocumentMapper and then
 * Jackson before writing, and back through Jackson and then SchemaDocumentMapper after reading.
 * Both writes are upserts keyed on application_id that stamp the current time from the injected
 * Clock, so a later save or publish replaces the earlier row. A draft that was never saved reads
 * as an empty definition, while a missing published one reads as an empty Optional.
 */
package com.prilalix.adapter.out.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.serialization.SchemaDocument;
import com.quanebex.metamodel.serialization.SchemaDocumentMapper;
import com.quanebex.metamodel.valueobject.ApplicationId;
import com.prilalix.application.port.out.SchemaRepository;

import java.time.Clock;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * {@link SchemaRepository} backed by SQLite. The definition is stored as one
 * JSON document beside an integer revision.
 */
public class SqliteSchemaRepositoryAdapter implements SchemaRepository {

    /**
     * Receives the underlying Jackson exception, which the thrown DomainException does not carry.
     */
    private static final Logger log = LoggerFactory.getLogger(SqliteSchemaRepositoryAdapter.class);

    private final JdbcTemplate jdbc;
    private final ObjectMapper objectMapper;
    /**
     * Supplies the updated_at and published_at stamps; with a fixed Clock the stored times are
     * predictable.
     */
    private final Clock clock;

    public SqliteSchemaRepositoryAdapter(JdbcTemplate jdbc,
                                         ObjectMapper objectMapper,
                                         Clock clock) {
        this.jdbc = jdbc;
        this.objectMapper = objectMapper;
        this.clock = clock;
    }

    @Override
    public SchemaDefinition loadDraft(ApplicationId applicationId) {
        // When no draft row exists, the method falls back to SchemaDefinition.empty, so callers
        // get a definition to edit rather than an empty Optional.
        return read("schema_drafts", applicationId)
            .orElseGet(() -> SchemaDefinition.empty(applicationId));
    }

    @Override
    public Optional<SchemaDefinition> loadPublished(ApplicationId applicationId) {
        return read("schema_published", applicationId);
    }

    @Override
    public void saveDraft(SchemaDefinition schema) {
        // The application id and revision come from the schema itself, and the timestamp is the
        // moment of saving, not any time held in the definition.
        jdbc.update(
            "INSERT INTO schema_drafts (application_id, revision, definition, updated_at)\n"
                + "VALUES (?, ?, ?, ?)\n"
                + "ON CONFLICT(application_id) DO UPDATE SET\n"
                + "    revision   = excluded.revision,\n"
                + "    definition = excluded.definition,\n"
                + "    updated_at = excluded.updated_at\n",
            schema.applicationId().value(),
            schema.revision().value(),
            serialise(schema),
            clock.instant().toString());
    }

    @Override
    public void publish(ApplicationId applicationId, SchemaDefinition schema) {
        // The key comes from the applicationId argument rather than from schema.applicationId().
        // Publishing leaves the draft row untouched, so both tables keep their own copy.
        jdbc.update(
            "INSERT INTO schema_published (application_id, revision, definition, published_at)\n"
                + "VALUES (?, ?, ?, ?)\n"
                + "ON CONFLICT(application_id) DO UPDATE SET\n"
                + "    revision     = excluded.revision,\n"
                + "    definition   = excluded.definition,\n"
                + "    published_at = excluded.published_at\n",
            applicationId.value(),
            schema.revision().value(),
            serialise(schema),
            clock.instant().toString());
    }

    private Optional<SchemaDefinition> read(String table, ApplicationId applicationId) {
        // The table name is concatenated into the SQL, and it is only ever one of the two literal
        // names passed by loadDraft and loadPublished. A row whose JSON cannot be read stops the
        // query with the DomainException from deserialise.
        return jdbc.query("SELECT definition FROM " + table + " WHERE application_id = ?",
                (rs, rowNum) -> deserialise(applicationId, rs.getString("definition")),
                applicationId.value())
            .stream().findFirst();
    }

    private String serialise(SchemaDefinition schema) {
        try {
            // The schema is converted to the SchemaDocument form first, so the stored JSON has the
            // document's shape rather than the domain model's.
            return objectMapper.writeValueAsString(SchemaDocumentMapper.toDocument(schema));
        } catch (JsonProcessingException failure) {
            log.error("failed to serialise definition of application {}",
                schema.applicationId(), failure);
            throw new DomainException(ErrorCode.INTERNAL_ERROR,
                "could not store the definition");
        }
    }

    private SchemaDefinition deserialise(ApplicationId applicationId, String json) {
        try {
            return SchemaDocumentMapper.toDomain(applicationId,
                objectMapper.readValue(json, SchemaDocument.class));
        } catch (JsonProcessingException failure) {
            log.error("failed to read the stored definition of application {}",
                applicationId, failure);
            // Callers see only INTERNAL_ERROR with a generic message, while the cause is in the
            // log line above.
            throw new DomainException(ErrorCode.INTERNAL_ERROR,
                "could not read the stored definition");
        }
    }
}
