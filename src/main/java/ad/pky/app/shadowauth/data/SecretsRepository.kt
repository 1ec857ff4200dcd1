/*
 * Keeps PGP-encrypted secrets in a local DAO and mirrors them to a GitHub-hosted vault stored as
 * one JSON document. put encrypts with the configured public key before storing, and getDecrypted
 * reverses this with the private key and passphrase. put, getDecrypted and sync each read the
 * current settings snapshot first. sync merges the local name-to-ciphertext map over the
 * downloaded vault, uploads only when the remote map changed, and then writes remote-only entries
 * back locally.
 */
package ad.pky.app.shadowauth.data

import ad.pky.app.shadowauth.crypto.Pgp
import ad.pky.app.shadowauth.github.GithubSync
import ad.pky.app.shadowauth.github.VaultData
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Secrets are stored encrypted at rest and pushed/pulled as one JSON blob
 * to the GitHub sync repo.
 */
class SecretsRepository(
    private val dao: SecretDao,
    private val settings: SettingsStore,
) {
    fun observe(query: String): Flow<List<SecretSummary>> {
        // A blank query lists every row; otherwise the query is trimmed before searching, so "  ab
        // " searches for "ab".
        val raw = if (query.isBlank()) dao.observeAll() else dao.search(query.trim())
        return raw.map { list -> list.map { it.toSummary() } }
    }

    suspend fun listNames(): List<SecretSummary> =
        dao.listAll().map { it.toSummary() }

    suspend fun exists(name: String): Boolean = dao.get(name) != null

    suspend fun put(name: String, value: String) {
        // The key check runs before name validation, so a missing public key is reported even when
        // the name is empty.
        val settings = settings.flow.first()
        if (!settings.hasPublicKey) {
            throw IllegalArgumentException("No GPG public key configured.")
        }
        val cleanName = name.trim()
        require(cleanName.isNotEmpty()) { "Name must not be empty." }
        val publicKey = Pgp.readPublicKey(settings.gpgPublicKey)
        val ciphertext = Pgp.encrypt(value, publicKey)
        val now = System.currentTimeMillis()
        // Reading the existing row keeps its original createdAt on overwrite, and only updatedAt
        // moves to now.
        val existing = dao.get(cleanName)
        dao.upsert(
            SecretEntity(
                name = cleanName,
                ciphertext = ciphertext,
                createdAt = existing?.createdAt ?: now,
                updatedAt = now,
            ),
        )
    }

    suspend fun getDecrypted(name: String): String? {
        // An unknown name returns null before the private key is checked, so a missing key only
        // throws for stored secrets.
        val entity = dao.get(name) ?: return null
        val settings = settings.flow.first()
        if (!settings.hasPrivateKey) {
            throw IllegalArgumentException("No GPG private key configured for decryption.")
        }
        val secretKey = Pgp.readSecretKey(settings.gpgPrivateKey)
        return Pgp.decrypt(entity.ciphertext, secretKey, settings.gpgPassphrase)
    }

    /**
     * Returns true only when the DAO reports at least one removed row.
     */
    suspend fun delete(name: String): Boolean = dao.delete(name) > 0

    /**
     * Bidirectional sync:
     *  - if remote is missing -> push local
     *  - merge remote + local, local values replacing remote ones with the same name
     *  - only push back if the merge changed anything
     */
    suspend fun sync() {
        val settings = settings.flow.first()
        if (!settings.hasGithub) return
        val git = GithubSync(settings.githubToken)
        if (!git.ensureRepoExists()) return

        val gson = Gson()
        val localEntities = dao.listAll()
        val localVault = localEntities.associate { it.name to it.ciphertext }
        // With no local rows, the timestamp falls back to 0.
        val localUpdated = localEntities.maxOfOrNull { it.updatedAt } ?: 0L
        val localData = VaultData(secrets = localVault, updatedAt = localUpdated)

        val remote = git.downloadVault()
        if (remote == null) {
            // With no remote vault, the local map is uploaded as-is, with no sha because none was
            // downloaded.
            git.uploadVault(gson.toJson(localData), null)
            return
        }

        // Unparseable remote content ends sync silently, with nothing uploaded and no local rows
        // changed.
        val remoteData = runCatching { gson.fromJson(remote.content, VaultData::class.java) }
            .getOrNull() ?: return

        val merged = remoteData.secrets.toMutableMap()
        // Example: remote {a:X, b:Y} and local {a:Z} give merged {a:Z, b:Y}, because the local
        // value wins for a.
        for ((name, ciphertext) in localData.secrets) merged[name] = ciphertext
        val mergedData = localData.copy(secrets = merged, updatedAt = System.currentTimeMillis())

        // Map equality compares both names and ciphertexts, so the example above differs from the
        // remote map and is uploaded with the downloaded sha.
        if (mergedData.secrets != remoteData.secrets) {
            git.uploadVault(gson.toJson(mergedData), remote.sha)
        }

        // Store merged values locally where they are missing or differ.
        for ((name, ciphertext) in merged) {
            val existing = dao.get(name)
            // In that example b exists only remotely, so it gets a new local row with both
            // timestamps set to now.
            if (existing == null || existing.ciphertext != ciphertext) {
                dao.upsert(
                    SecretEntity(
                        name = name,
                        ciphertext = ciphertext,
                        createdAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    /**
     * Summaries carry no ciphertext.
     */
    private fun SecretEntity.toSummary() = SecretSummary(name, createdAt, updatedAt)
}
