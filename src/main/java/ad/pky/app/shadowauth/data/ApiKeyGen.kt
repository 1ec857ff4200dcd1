package ad.pky.app.shadowauth.data

import java.security.SecureRandom

/** Random API key generation/validation: 8 lowercase hex characters (= 4 bytes of entropy). */
object ApiKeyGen {
    /**
     * Lowercase only. "a1" is valid, but "A1" fails isValid.
     */
    private const val HEX = "0123456789abcdef"
    /**
     * 8 hex chars at 4 bits each give 32 bits, which is 16^8 ≈ 4.29 billion possible keys.
     */
    const val MAX_LEN = 8
    private val random = SecureRandom()

    /** Generates a fresh key: [MAX_LEN] random lowercase hex characters. */
    fun generate() = (1..MAX_LEN).map { HEX[random.nextInt(HEX.length)] }.joinToString("")

    /** A key is valid when it is 1..[MAX_LEN] characters, all lowercase hex. */
    fun isValid(key: String) = key.isNotEmpty() && key.length <= MAX_LEN && key.all { it in HEX }
}
