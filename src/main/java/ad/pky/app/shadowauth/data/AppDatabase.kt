/*
 * Room database holding only SecretEntity rows at schema version 1, reached through secretDao().
 */
package ad.pky.app.shadowauth.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [SecretEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun secretDao(): SecretDao
}
