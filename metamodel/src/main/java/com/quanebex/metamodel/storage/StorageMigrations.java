package com.quanebex.metamodel.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Creates and evolves the storage's own tables: the applications and their
 * schemas, the records of their CRUD, and the identity tables.
 */
public class StorageMigrations {

  /**
   * Every public call opens its own connection from this source and closes it before returning.
   */
  private final DataSource dataSource;

  public StorageMigrations(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  /**
   * Applies every migration that has not run yet and returns what it applied, in
   * order. A migration is never applied twice: the control is kept in
   * {@code studio_migrations}, itself created here.
   */
  public List<String> migrate() {
    // migrate can be called again at any time; once everything is recorded, it only rereads the
    // version and applies nothing.
    try (Connection connection = dataSource.getConnection()) {
      execute(connection, "PRAGMA journal_mode=WAL");
      // In SQLite this setting belongs to the connection, so it holds only for this migration
      // connection.
      execute(connection, "PRAGMA foreign_keys=ON");
      // The control table is created outside the migration transactions, and IF NOT EXISTS lets
      // later runs find it and do nothing.
      execute(
          connection,
          """
          CREATE TABLE IF NOT EXISTS studio_migrations (
              version    INTEGER PRIMARY KEY,
              name       TEXT NOT NULL,
              applied_at TEXT NOT NULL
          )
          """);

      // On an empty control table, COALESCE turns the missing maximum into 0, so every migration
      // from version 1 runs. Only the maximum is read, so a gap in the recorded versions goes
      // unnoticed.
      int current = currentVersion(connection);
      List<String> applied = new ArrayList<>();
      // Each migration commits together with its version. A failure or a crash before the commit
      // leaves neither its statements nor its version, and the next run starts it again from its
      // first statement.
      connection.setAutoCommit(false);
      for (Migration migration : MIGRATIONS) {
        // With current at 2, migrations 1 and 2 are skipped and only 3 runs. This relies on
        // MIGRATIONS being in ascending order.
        if (migration.version() <= current) {
          continue;
        }
        for (String statement : migration.statements()) {
          execute(connection, statement);
        }
        record(connection, migration);
        // Committing after each migration keeps earlier ones applied when a later one fails. If 3
        // fails, versions 1 and 2 stay recorded and only 3 is retried.
        connection.commit();
        // Entries look like "2 (record soft delete)".
        applied.add(migration.version() + " (" + migration.name() + ")");
      }
      // The list is empty when the storage was already up to date.
      return applied;
    } catch (SQLException e) {
      throw new IllegalStateException("could not migrate the storage", e);
    }
  }

  /** True once every migration has been applied. */
  public boolean isReady() {
    // isReady does not create the control table, so it can be checked before migrate has ever run.
    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement =
            connection.prepareStatement(
                "SELECT COALESCE(MAX(version), 0) FROM studio_migrations")) {
      ResultSet rs = statement.executeQuery();
      // The check is true when the recorded maximum is at least the last listed version, currently
      // 3. getLast reads the final element of the ordered list.
      return rs.next() && rs.getInt(1) >= MIGRATIONS.getLast().version();
    } catch (SQLException e) {
      // Any SQL error counts as not ready, including a control table that does not exist yet.
      return false;
    }
  }

  private int currentVersion(Connection connection) throws SQLException {
    try (PreparedStatement statement =
        connection.prepareStatement("SELECT COALESCE(MAX(version), 0) FROM studio_migrations")) {
      ResultSet rs = statement.executeQuery();
      // An aggregate query always returns one row, so the 0 fallback only covers a driver that
      // returns none.
      return rs.next() ? rs.getInt(1) : 0;
    }
  }

  private void record(Connection connection, Migration migration) throws SQLException {
    try (PreparedStatement statement =
        connection.prepareStatement(
            "INSERT INTO studio_migrations (version, name, applied_at) VALUES (?, ?, ?)")) {
      statement.setInt(1, migration.version());
      statement.setString(2, migration.name());
      // The time is stored as ISO-8601 UTC text, which fits the TEXT column.
      statement.setString(3, Instant.now().toString());
      statement.executeUpdate();
    }
  }

  /**
   * Each string in a migration is passed to one execute call on a fresh statement, which is closed
   * afterwards.
   */
  private void execute(Connection connection, String sql) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }

  /**
   * Every migration, in ascending version order: a migration runs only when its
   * version is above the last one recorded.
   */
  private static final List<Migration> MIGRATIONS =
      List.of(
          new Migration(
              1,
              "baseline",
              List.of(
                  """
                  CREATE TABLE IF NOT EXISTS applications (
                      id              TEXT PRIMARY KEY,
                      owner_id        TEXT NOT NULL,
                      name            TEXT NOT NULL,
                      description     TEXT,
                      state           TEXT NOT NULL,
                      schema_revision INTEGER NOT NULL,
                      created_at      TEXT NOT NULL,
                      updated_at      TEXT NOT NULL,
                      published_at    TEXT
                  )
                  """,
                  // One owner cannot give two of its applications the same name,
                  // ignoring case. The other owners are unaffected.
                  """
                  CREATE UNIQUE INDEX IF NOT EXISTS ux_applications_owner_name
                      ON applications (owner_id, lower(name))
                  """,
                  // The editable draft and the published snapshot of each schema.
                  """
                  CREATE TABLE IF NOT EXISTS schema_drafts (
                      application_id TEXT PRIMARY KEY,
                      revision       INTEGER NOT NULL,
                      definition     TEXT NOT NULL,
                      updated_at     TEXT NOT NULL
                  )
                  """,
                  """
                  CREATE TABLE IF NOT EXISTS schema_published (
                      application_id TEXT PRIMARY KEY,
                      revision       INTEGER NOT NULL,
                      definition     TEXT NOT NULL,
                      published_at   TEXT NOT NULL
                  )
                  """,
                  // A record keeps its values as one JSON map.
                  """
                  CREATE TABLE IF NOT EXISTS records (
                      record_id      TEXT PRIMARY KEY,
                      application_id TEXT NOT NULL,
                      entity_id      TEXT NOT NULL,
                      values_json    TEXT NOT NULL,
                      created_at     TEXT NOT NULL,
                      updated_at     TEXT NOT NULL
                  )
                  """,
                  "CREATE INDEX IF NOT EXISTS ix_records_entity ON records (entity_id)",
                  "CREATE INDEX IF NOT EXISTS ix_records_application ON records (application_id)")),
          new Migration(
              2,
              "record soft delete",
              List.of(
                  // A deleted record keeps its row, marked by deleted_at.
                  "ALTER TABLE records ADD COLUMN deleted_at TEXT",
                  "CREATE INDEX IF NOT EXISTS ix_records_live ON records (entity_id, deleted_at)")),
          new Migration(
              3,
              "identity",
              List.of(
                  """
                  CREATE TABLE IF NOT EXISTS users (
                      id            TEXT PRIMARY KEY,
                      email         TEXT NOT NULL,
                      name          TEXT,
                      password_hash TEXT NOT NULL,
                      created_at    TEXT NOT NULL
                  )
                  """,
                  "CREATE UNIQUE INDEX IF NOT EXISTS ux_users_email ON users (lower(email))",
                  """
                  -- Only the hash is stored: a lost key is regenerated, never recovered.
                  CREATE TABLE IF NOT EXISTS api_keys (
                      id           TEXT PRIMARY KEY,
                      user_id      TEXT NOT NULL,
                      name         TEXT NOT NULL,
                      key_hash     TEXT NOT NULL,
                      prefix       TEXT NOT NULL,
                      created_at   TEXT NOT NULL,
                      last_used_at TEXT,
                      revoked_at   TEXT
                  )
                  """,
                  "CREATE UNIQUE INDEX IF NOT EXISTS ux_api_keys_hash ON api_keys (key_hash)",
                  "CREATE INDEX IF NOT EXISTS ix_api_keys_user ON api_keys (user_id)",
                  """
                  -- Clients register themselves (RFC 7591); there is no console to pre-declare them.
                  CREATE TABLE IF NOT EXISTS oauth_clients (
                      client_id            TEXT PRIMARY KEY,
                      client_secret_hash   TEXT,
                      name                 TEXT NOT NULL,
                      redirect_uris        TEXT NOT NULL,
                      created_at           TEXT NOT NULL
                  )
                  """,
                  """
                  CREATE TABLE IF NOT EXISTS oauth_authorization_codes (
                      code_hash             TEXT PRIMARY KEY,
                      client_id             TEXT NOT NULL,
                      user_id               TEXT NOT NULL,
                      redirect_uri          TEXT NOT NULL,
                      scope                 TEXT,
                      resource              TEXT,
                      code_challenge        TEXT NOT NULL,
                      code_challenge_method TEXT NOT NULL,
                      expires_at            TEXT NOT NULL,
                      used_at               TEXT
                  )
                  """,
                  // Tokens are stored only as hashes.
                  """
                  CREATE TABLE IF NOT EXISTS oauth_tokens (
                      token_hash TEXT PRIMARY KEY,
                      kind       TEXT NOT NULL,
                      client_id  TEXT NOT NULL,
                      user_id    TEXT NOT NULL,
                      scope      TEXT,
                      resource   TEXT,
                      created_at TEXT NOT NULL,
                      expires_at TEXT,
                      revoked_at TEXT
                  )
                  """,
                  "CREATE INDEX IF NOT EXISTS ix_oauth_tokens_user ON oauth_tokens (user_id)")));

  /**
   * version is the primary key of studio_migrations, so two migrations with the same number would
   * fail when the second is recorded. Its statements run in list order.
   */
  private record Migration(int version, String name, List<String> statements) {}
}
