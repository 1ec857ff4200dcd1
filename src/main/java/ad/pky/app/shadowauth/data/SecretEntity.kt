package ad.pky.app.shadowauth.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A single secret in the vault. [name] is the stable identifier and the primary key.
 * [ciphertext] is the encrypted value.
 */
@Entity(tableName = "secrets")
data class SecretEntity(
    @PrimaryKey val name: String,
    val ciphertext: String,
    val createdAt: Long,
    val updatedAt: Long,
)
