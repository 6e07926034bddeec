package app.ui2

/**
 * Holds the IV, and the ciphertext both as raw bytes and as Base64.
 */
class EncryptedPayload(
    val ivB64: String,
    val ciphertext: ByteArray,
    val ciphertextB64: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EncryptedPayload) return false
        if (ivB64 != other.ivB64) return false
        if (ciphertext != other.ciphertext) return false
        if (ciphertextB64 != other.ciphertextB64) return false
        return true
    }

    override fun hashCode(): Int {
        var result = ivB64.hashCode()
        // The byte array is hashed by contents, not identity.
        result = 31 * result + ciphertext.contentHashCode()
        result = 31 * result + ciphertextB64.hashCode()
        return result
    }

    override fun toString(): String {
        // The byte array is printed by contents rather than identity.
        return "EncryptedPayload(ivB64=${ivB64}, ciphertext=${ciphertext.contentToString()}, ciphertextB64=${ciphertextB64})"
    }
}
