package com.quanebex.metamodel;

import static org.assertj.core.api.Assertions.assertThat;

import com.quanebex.metamodel.model.ElementRef;
import com.quanebex.metamodel.model.RulePredicate;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.serialization.SchemaDocument;
import com.quanebex.metamodel.serialization.SchemaDocumentMapper;
import com.quanebex.metamodel.storage.StorageMigrations;
import com.quanebex.metamodel.valueobject.ApplicationId;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sqlite.SQLiteDataSource;

class StorageAndDocumentTest {

    @Test
    void migrationsRunOnceAndLeaveTheStorageReady(@TempDir Path dir) {
        SQLiteDataSource dataSource = new SQLiteDataSource();
        dataSource.setUrl("jdbc:sqlite:" + dir.resolve("studio.db"));
        StorageMigrations migrations = new StorageMigrations(dataSource);
        assertThat(migrations.isReady()).isFalse();
        assertThat(migrations.migrate()).containsExactly("1 (baseline)", "2 (record soft delete)", "3 (identity)");
        assertThat(migrations.migrate()).isEmpty();
        assertThat(migrations.isReady()).isTrue();
    }

    @Test
    void aLegacyRuleIsReadAsItsPredicatesAndWrittenInTheNewForm() {
        SchemaDocument.RuleDoc legacy = new SchemaDocument.RuleDoc("rule_a", "no_overlap", "ent_a", null, null,
                List.of(), null, null, null, null, true,
                "NO_OVERLAP", List.of("fld_who"), "fld_start", "rel_service", "fld_minutes");
        SchemaDocument.EntityDoc entity = new SchemaDocument.EntityDoc("ent_a", "a", null, true, true, List.of());
        SchemaDefinition schema = SchemaDocumentMapper.toDomain(ApplicationId.of("app_a"),
                new SchemaDocument(2, List.of(entity), null, null, List.of(legacy)));

        ElementRef start = ElementRef.of("fld_start");
        ElementRef duration = ElementRef.through("rel_service", "fld_minutes");
        assertThat(schema.rules().getFirst().predicates()).containsExactly(
                RulePredicate.equal(ElementRef.of("fld_who"), ElementRef.of("fld_who")),
                RulePredicate.intervalsIntersect(start, duration, start, duration));

        SchemaDocument written = SchemaDocumentMapper.toDocument(schema);
        assertThat(written.rules().getFirst().type()).isNull();
        assertThat(SchemaDocumentMapper.toDomain(ApplicationId.of("app_a"), written)).isEqualTo(schema);
    }
}
