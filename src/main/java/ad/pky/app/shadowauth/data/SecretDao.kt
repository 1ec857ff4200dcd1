package ad.pky.app.shadowauth.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Access to the `secrets` table. In search, SQLite LIKE matches ASCII letters case-insensitively,
 * and a % or _ inside the query acts as a wildcard.
 */
@Dao
interface SecretDao {
    /**
     * REPLACE deletes any row with the same name and inserts this one, so createdAt becomes
     * whatever the caller passes. To keep the old value, pass it back in.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(secret: SecretEntity)

    /** Observes all secrets (ordered by name, case-insensitive), reactive to any change to the `secrets` table. */
    @Query("SELECT * FROM secrets ORDER BY name COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<SecretEntity>>

    /** Observes secrets whose name contains [query], reactive to any change. */
    @Query("SELECT * FROM secrets WHERE name LIKE '%' || :query || '%' ORDER BY name COLLATE NOCASE ASC")
    fun search(query: String): Flow<List<SecretEntity>>

    /** All secrets, ordered by name (non-reactive). */
    @Query("SELECT * FROM secrets ORDER BY name COLLATE NOCASE ASC")
    suspend fun listAll(): List<SecretEntity>

    /**
     * name is the primary key, so at most one row matches. Returns null when none does.
     */
    @Query("SELECT * FROM secrets WHERE name = :name LIMIT 1")
    suspend fun get(name: String): SecretEntity?

    @Query("SELECT COUNT(*) FROM secrets")
    suspend fun count(): Int

    /**
     * Returns the number of rows removed: 0 when no secret has that name, otherwise 1.
     */
    @Query("DELETE FROM secrets WHERE name = :name")
    suspend fun delete(name: String): Int
}
