/*
 * Backs AppDatabase with one `secrets` table keyed by name. Room calls createOpenDelegate to
 * create, drop and check that table on open, records IDENTITY_HASH in room_master_table, and
 * tracks changes to `secrets` so observers hear about writes. secretDao() hands out one
 * SecretDao_Impl, built lazily and shared. No migrations or auto-migrations are declared, so a
 * schema mismatch shows up only as a failed validation.
 */
package ad.pky.app.shadowauth.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Room implementation of AppDatabase, in the form Room's compiler writes; Room finds it by the
 * _Impl suffix.
 */
@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Lazy, so the DAO is built on the first secretDao() call and every later call returns the same
   * instance.
   */
  private val _secretDao: Lazy<SecretDao> = lazy { SecretDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 must match the @Database version. The same hash is passed as both the identity
    // hash and the legacy hash, and Room compares them with the row stored in room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        // `name` is the primary key, so the table holds at most one row per secret name. All four
        // columns are NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `secrets` (`name` TEXT NOT NULL, `ciphertext` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`name`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps a single identity row, even if table creation
        // runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `secrets`")
      }

      public override fun onCreate(connection: SQLiteConnection) {}

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts invalidation tracking on this connection. Without it, queries observing `secrets`
        // would not learn of inserts, updates or deletes.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration so that FTS sync triggers do not block schema changes. This
      // schema has no FTS tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {}

      // Builds the expected table description: notNull is true for every column,
      // primaryKeyPosition is 1 for `name` and 0 for the rest, with no foreign keys or indices. It
      // compares this against what the database really holds.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSecrets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSecrets.put("name", TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecrets.put("ciphertext", TableInfo.Column("ciphertext", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecrets.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecrets.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _infoSecrets = TableInfo("secrets", _columnsSecrets, mutableSetOf(), mutableSetOf())
        val _existingSecrets: TableInfo = TableInfo.read(connection, "secrets")
        // Any difference in columns, types, nullability or key position fails the open. The
        // message lists the expected and found descriptions side by side.
        if (!_infoSecrets.equals(_existingSecrets)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |secrets(ad.pky.app.shadowauth.data.SecretEntity).
              | Expected:
              |""".trimMargin() + _infoSecrets + """
              |
              | Found:
              |""".trimMargin() + _existingSecrets)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * `secrets` is the only tracked table; the two empty maps mean there are no shadow tables and no
   * views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "secrets")

  public override fun clearAllTables() {
    // The false argument says there are no foreign keys to defer while `secrets` is emptied.
    super.performClear(false, "secrets")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
      mapOf(SecretDao::class to SecretDao_Impl.getRequiredConverters())

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  public override fun createAutoMigrations(
    autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
  ): List<Migration> = emptyList()

  public override fun secretDao(): SecretDao = _secretDao.value

  private companion object {
    const val IDENTITY_HASH = "6c1b0f5e3a2d4c8b9e7f1a0d2c3b4e5f"
  }
}
