/*
 * Exercises the storage migrations against a SQLite file in a per-test temporary directory, and
 * the mapping between stored schema documents and the domain model. Each migration test builds its
 * own data source, so version state never leaks between tests. The migration tests check the list
 * of applied migration names that migrate returns. The document test feeds a rule in the legacy
 * typed form through SchemaDocumentMapper, then checks both the predicates it becomes and the form
 * it is written back in.
 */
package com.quanebex.metamodel;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.quanebex.metamodel.model.ElementRef;
import com.quanebex.metamodel.model.RulePredicate;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.serialization.SchemaDocument;
import com.quanebex.metamodel.serialization.SchemaDocumentMapper;
import com.quanebex.metamodel.storage.StorageMigrations;
import com.quanebex.metamodel.valueobject.ApplicationId;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sqlite.SQLiteDataSource;

class StorageAndDocumentTest {

    @Test
    void migrationsRunOnceAndLeaveTheStorageReady(@TempDir Path dir) {
        // The database file is new for this test, so no migration has been recorded yet and
        // isReady starts out false.
        SQLiteDataSource dataSource = new SQLiteDataSource();
        dataSource.setUrl("jdbc:sqlite:" + dir.resolve("studio.db"));
        StorageMigrations migrations = new StorageMigrations(dataSource);
        assertThat(migrations.isReady()).isFalse();
        // migrate returns the names of the migrations it applied, in version order. A second call
        // applies nothing and returns an empty list, so running it again at startup is harmless.
        assertThat(migrations.migrate()).containsExactly("1 (baseline)", "2 (record soft delete)", "3 (identity)");
        assertThat(migrations.migrate()).isEmpty();
        assertThat(migrations.isReady()).isTrue();
    }

    @Test
    void aMigrationStoppedBeforeItsVersionIsRecordedRunsAgainWhole(@TempDir Path dir) throws Exception {
        SQLiteDataSource dataSource = new SQLiteDataSource();
        dataSource.setUrl("jdbc:sqlite:" + dir.resolve("studio.db"));
        try (Connection connection = dataSource.getConnection(); Statement sql = connection.createStatement()) {
            // Creating the migrations table ahead of the migrator, with a trigger that aborts
            // inserting the row for version 2, stops migration 2 after its own statements ran but
            // before its version is recorded.
            sql.execute("CREATE TABLE studio_migrations (version INTEGER PRIMARY KEY, name TEXT, applied_at TEXT)");
            sql.execute("CREATE TRIGGER stop BEFORE INSERT ON studio_migrations WHEN NEW.version = 2"
                    + " BEGIN SELECT RAISE(ABORT, 'stopped'); END");
        }
        StorageMigrations migrations = new StorageMigrations(dataSource);
        // The aborted insert reaches the caller as an IllegalStateException rather than as the raw
        // SQL exception.
        assertThatThrownBy(migrations::migrate).isInstanceOf(IllegalStateException.class);
        try (Connection connection = dataSource.getConnection(); Statement sql = connection.createStatement()) {
            sql.execute("DROP TRIGGER stop");
        }
        // Only versions 2 and 3 run on the second call. So version 1 stayed recorded, and version
        // 2 is repeated from its start because its row was never written.
        assertThat(migrations.migrate()).containsExactly("2 (record soft delete)", "3 (identity)");
    }

    @Test
    void aLegacyRuleIsReadAsItsPredicatesAndWrittenInTheNewForm() {
        // A legacy rule with type NO_OVERLAP, one grouping field, a start field, and a duration
        // field reached through a relation. The trailing four arguments carry those legacy parts,
        // and the predicate-related arguments are left empty.
        SchemaDocument.RuleDoc legacy = new SchemaDocument.RuleDoc("rule_a", "no_overlap", "ent_a", null, null,
                List.of(), null, null, null, null, true,
                "NO_OVERLAP", List.of("fld_who"), "fld_start", "rel_service", "fld_minutes");
        SchemaDocument.EntityDoc entity = new SchemaDocument.EntityDoc("ent_a", "a", null, true, true, List.of());
        SchemaDefinition schema = SchemaDocumentMapper.toDomain(ApplicationId.of("app_a"),
                new SchemaDocument(2, List.of(entity), null, null, List.of(legacy)));

        ElementRef start = ElementRef.of("fld_start");
        ElementRef duration = ElementRef.through("rel_service", "fld_minutes");
        // The mapper turns each grouping field into an EQUAL predicate comparing the field with
        // itself across the two records. The start and duration become one INTERVALS_INTERSECT
        // predicate, with the same start and duration on both sides.
        assertThat(schema.rules().getFirst().predicates()).containsExactly(
                RulePredicate.equal(ElementRef.of("fld_who"), ElementRef.of("fld_who")),
                RulePredicate.intervalsIntersect(start, duration, start, duration));

        SchemaDocument written = SchemaDocumentMapper.toDocument(schema);
        // Writing back uses only the predicate form: the legacy type is null, and rereading gives
        // an equal schema, so the conversion is stable over a round trip.
        assertThat(written.rules().getFirst().type()).isNull();
        assertThat(SchemaDocumentMapper.toDomain(ApplicationId.of("app_a"), written)).isEqualTo(schema);
    }
}
