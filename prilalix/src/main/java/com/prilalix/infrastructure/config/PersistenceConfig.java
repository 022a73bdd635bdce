/*
 * Builds the storage stack on one SQLite file: a Hikari pool capped at one connection, and a
 * JdbcTemplate and DataSourceTransactionManager over that same pool. A TransactionTemplate built
 * on the manager is wrapped by the unit of work. Because the template and the manager share the
 * DataSource, JDBC calls made inside a TransactionTemplate callback run on the transaction's bound
 * connection. The repository adapters and the record inspector all go through the one
 * JdbcTemplate. Storage migrations run when their bean is created.
 */
package com.prilalix.infrastructure.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quanebex.metamodel.storage.StorageMigrations;
import com.prilalix.adapter.out.persistence.SqliteApplicationRepositoryAdapter;
import com.prilalix.adapter.out.persistence.SqliteRecordInspectorAdapter;
import com.prilalix.adapter.out.persistence.SqliteSchemaRepositoryAdapter;
import com.prilalix.adapter.out.persistence.TransactionalUnitOfWork;
import com.prilalix.application.port.out.ApplicationRepository;
import com.prilalix.application.port.out.RecordInspector;
import com.prilalix.application.port.out.SchemaRepository;
import com.prilalix.application.port.out.UnitOfWork;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Wires the persistence infrastructure: the SQLite datasource, JDBC core,
 * repository adapters, and the unit of work.
 */
@Configuration
public class PersistenceConfig {

    private static final Logger log = LoggerFactory.getLogger(PersistenceConfig.class);

    /**
     * A single-connection datasource over one SQLite file. SQLite serializes
     * writers anyway; the pool of one avoids "database is locked" races.
     */
    @Bean
    public DataSource dataSource(StudioProperties properties) {
        // storage.path may be relative; toAbsolutePath resolves it against the working directory,
        // so data/studio.db started from /srv becomes /srv/data/studio.db in both the log line and
        // the JDBC URL.
        Path file = Path.of(properties.storage().path()).toAbsolutePath();
        // The parent directory must exist before the driver opens the file; a failure here aborts
        // datasource creation with UncheckedIOException.
        createParentDirectory(file);

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:sqlite:" + file);
        config.setPoolName("studio-sqlite");
        config.setMaximumPoolSize(1);
        // Runs on each new pool connection: SQLite then waits up to 5000 ms for a lock held
        // elsewhere before reporting the database as busy.
        config.setConnectionInitSql("PRAGMA busy_timeout = 5000");
        log.info("storage file: {}", file);
        return new HikariDataSource(config);
    }

    private void createParentDirectory(Path file) {
        Path parent = file.getParent();
        // A path with no parent element, such as a filesystem root, leaves nothing to create.
        if (parent == null) {
            return;
        }
        try {
            Files.createDirectories(parent);
        } catch (IOException e) {
            throw new UncheckedIOException("could not create the storage directory " + parent, e);
        }
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        // With a pool of one, a transaction holds the only connection until it commits or rolls
        // back, so other threads wait for it.
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public TransactionTemplate transactionTemplate(PlatformTransactionManager transactionManager) {
        return new TransactionTemplate(transactionManager);
    }

    /** Runs the platform storage migrations when the bean is created. */
    @Bean
    public StorageMigrations storageMigrations(DataSource dataSource) {
        StorageMigrations migrations = new StorageMigrations(dataSource);
        // Each version that migrate() returns is logged; an exception from migrate() fails this
        // bean and with it application startup.
        migrations.migrate().forEach(version ->
                log.info("applied storage migration {}", version));
        return migrations;
    }

    @Bean
    public ApplicationRepository applicationRepository(JdbcTemplate jdbcTemplate) {
        return new SqliteApplicationRepositoryAdapter(jdbcTemplate);
    }

    @Bean
    public SchemaRepository schemaRepository(JdbcTemplate jdbcTemplate, ObjectMapper objectMapper, Clock clock) {
        return new SqliteSchemaRepositoryAdapter(jdbcTemplate, objectMapper, clock);
    }

    @Bean
    public RecordInspector recordInspector(JdbcTemplate jdbcTemplate) {
        return new SqliteRecordInspectorAdapter(jdbcTemplate);
    }

    @Bean
    public UnitOfWork unitOfWork(TransactionTemplate transactionTemplate) {
        return new TransactionalUnitOfWork(transactionTemplate);
    }
}
