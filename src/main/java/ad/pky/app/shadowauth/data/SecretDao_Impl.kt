/*
 * Implements the SecretDao queries against Room for the `secrets` table, turning each result row
 * into a SecretEntity. Every method runs through the one shared `__db`: writes and one-shot reads
 * go through performSuspending, while the observing queries go through createFlow. createFlow
 * re-runs its query whenever the `secrets` table changes, so an upsert or delete here makes
 * observeAll and search emit fresh lists. Each method prepares its own statement and closes it in
 * a finally block, so the statements do not depend on one another or on any call order.
 */
package ad.pky.app.shadowauth.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier")
public class SecretDao_Impl(
  __db: RoomDatabase,
) : SecretDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert; its SQL and bind order must keep the same four
   * columns in the same positions.
   */
  private val __insertAdapterOfSecretEntity: EntityInsertAdapter<SecretEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfSecretEntity = object : EntityInsertAdapter<SecretEntity>() {
      // OR REPLACE swaps out any existing row with the same `name` primary key, including its
      // createdAt, so a caller who wants to keep the original creation time must pass it back in
      // the entity.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `secrets` (`name`,`ciphertext`,`createdAt`,`updatedAt`) VALUES (?,?,?,?)"

      // Bind positions are 1-based and follow the column list in createQuery: name is 1,
      // ciphertext is 2, createdAt is 3 and updatedAt is 4.
      protected override fun bind(statement: SQLiteStatement, entity: SecretEntity) {
        statement.bindText(1, entity.name)
        statement.bindText(2, entity.ciphertext)
        statement.bindLong(3, entity.createdAt)
        statement.bindLong(4, entity.updatedAt)
      }
    }
  }

  /**
   * The arguments run this call as a write (not read-only) inside a transaction.
   */
  public override suspend fun upsert(secret: SecretEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfSecretEntity.insert(_connection, secret)
  }

  public override fun observeAll(): Flow<List<SecretEntity>> {
    val _sql: String = "SELECT * FROM secrets ORDER BY name COLLATE NOCASE ASC"
    // Lists `secrets` as the table to watch; any change to it invalidates the flow and the lambda
    // runs again on a fresh connection.
    return createFlow(__db, false, arrayOf("secrets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name rather than by position, so the order that SELECT *
        // returns them in does not matter, and a missing column throws instead of reading the
        // wrong field.
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCiphertext: Int = getColumnIndexOrThrow(_stmt, "ciphertext")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SecretEntity> = mutableListOf()
        // step() returns false once the rows run out, so an empty table yields an empty list
        // rather than null.
        while (_stmt.step()) {
          val _item: SecretEntity
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCiphertext: String
          _tmpCiphertext = _stmt.getText(_columnIndexOfCiphertext)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = SecretEntity(_tmpName,_tmpCiphertext,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or getText throws.
        _stmt.close()
      }
    }
  }

  public override fun search(query: String): Flow<List<SecretEntity>> {
    val _sql: String =
        "SELECT * FROM secrets WHERE name LIKE '%' || ? || '%' ORDER BY name COLLATE NOCASE ASC"
    // The bound text sits between two `%` signs, so any `%` or `_` in `query` also acts as a LIKE
    // wildcard; for example, "a_c" matches a name such as "xabcx".
    return createFlow(__db, false, arrayOf("secrets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCiphertext: Int = getColumnIndexOrThrow(_stmt, "ciphertext")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SecretEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SecretEntity
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCiphertext: String
          _tmpCiphertext = _stmt.getText(_columnIndexOfCiphertext)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = SecretEntity(_tmpName,_tmpCiphertext,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listAll(): List<SecretEntity> {
    val _sql: String = "SELECT * FROM secrets ORDER BY name COLLATE NOCASE ASC"
    // A read-only, non-transactional snapshot taken once, unlike observeAll, which keeps emitting.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCiphertext: Int = getColumnIndexOrThrow(_stmt, "ciphertext")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SecretEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SecretEntity
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCiphertext: String
          _tmpCiphertext = _stmt.getText(_columnIndexOfCiphertext)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = SecretEntity(_tmpName,_tmpCiphertext,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(name: String): SecretEntity? {
    val _sql: String = "SELECT * FROM secrets WHERE name = ? LIMIT 1"
    // Because `name` is the primary key, at most one row can match, and the LIMIT 1 only confirms
    // that.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCiphertext: Int = getColumnIndexOrThrow(_stmt, "ciphertext")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: SecretEntity?
        if (_stmt.step()) {
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCiphertext: String
          _tmpCiphertext = _stmt.getText(_columnIndexOfCiphertext)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = SecretEntity(_tmpName,_tmpCiphertext,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM secrets"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns COUNT(*) as a 64-bit value, and it is narrowed to Int here.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // This branch is reached only if the aggregate produced no row; otherwise an empty table
          // reads 0 through the branch above.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(name: String): Int {
    val _sql: String = "DELETE FROM secrets WHERE name = ?"
    // The arguments run this call as a write inside a transaction, like upsert.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _stmt.step()
        // Reports the rows changed by the DELETE: 0 when no secret has that name, and 1 when one
        // was removed, since `name` is unique.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column is bound and read directly as text or long, with
     * no type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
