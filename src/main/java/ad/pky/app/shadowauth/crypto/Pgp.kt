package ad.pky.app.shadowauth.crypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.pgpainless.PGPainless
import org.pgpainless.decryption_verification.ConsumerOptions
import org.pgpainless.encryption_signing.EncryptionOptions
import org.pgpainless.encryption_signing.ProducerOptions
import org.pgpainless.key.protection.SecretKeyRingProtector
import org.pgpainless.util.Passphrase

/**
 * OpenPGP operations powered by PGPainless over Bouncy Castle.
 */
object Pgp {

    /** Parse an ASCII-armored OpenPGP public key. `require()`s with a clear message on bad input. */
    fun readPublicKey(armored: String): PGPPublicKeyRing =
        requireNotNull(
            PGPainless.readKeyRing().publicKeyRing(armored),
        ) { "Could not parse an OpenPGP public key from the provided text." }

    /** Parse an ASCII-armored OpenPGP private key. `require()`s with a clear message on bad input. */
    fun readSecretKey(armored: String): PGPSecretKeyRing =
        requireNotNull(
            PGPainless.readKeyRing().secretKeyRing(armored),
        ) { "Could not parse an OpenPGP private key from the provided text." }

    /** Encrypt [plaintext] for [publicKey]; returns an ASCII-armored ciphertext block. */
    fun encrypt(
        plaintext: String,
        publicKey: PGPPublicKeyRing,
    ): String {
        // The armored block is ASCII, so decoding `out` as UTF-8 at the end gives the text
        // exactly.
        val out = ByteArrayOutputStream()
        val enc =
            PGPainless
                .encryptAndOrSign()
                .onOutputStream(out)
                .withOptions(
                    ProducerOptions
                        .encrypt(
                            EncryptionOptions.get().addRecipient(publicKey),
                        ).setAsciiArmor(true),
                )
        // `use` closes the encryption stream, which writes the final packets and the armor footer.
        // If `out` were read before the close, the block would be cut short.
        enc.use { it.write(plaintext.toByteArray(Charsets.UTF_8)) }
        return out.toString(Charsets.UTF_8.name())
    }

    /**
     * Decrypt an armored OpenPGP message with [secretKey]. An empty [passphrase] treats the keys
     * as unprotected; otherwise it is used to unlock any key of the ring.
     */
    fun decrypt(
        armoredCiphertext: String,
        secretKey: PGPSecretKeyRing,
        passphrase: String,
    ): String {
        // An empty passphrase selects unprotected keys, so a protected key cannot be unlocked with
        // an empty password. Any non-empty value is tried against every key in the ring.
        val protector =
            if (passphrase.isEmpty()) {
                SecretKeyRingProtector.unprotectedKeys()
            } else {
                SecretKeyRingProtector.unlockAnyKeyWith(Passphrase.fromPassword(passphrase))
            }
        // Armored text is ASCII, so UTF-8 encoding yields its exact bytes.
        val input = ByteArrayInputStream(armoredCiphertext.toByteArray(Charsets.UTF_8))
        val decrypted =
            PGPainless
                .decryptAndOrVerify()
                .onInputStream(input)
                .withOptions(ConsumerOptions.get().addDecryptionKey(secretKey, protector))
        val out = ByteArrayOutputStream()
        // The whole message is read before the stream closes. The result is decoded as UTF-8,
        // matching how encrypt wrote it.
        decrypted.use { it.copyTo(out) }
        return out.toString(Charsets.UTF_8.name())
    }
}
