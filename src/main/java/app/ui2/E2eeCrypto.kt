/*
 * Encrypts and decrypts bytes and JSON objects with AES-GCM under a Base64 key. encryptPayload
 * serialises a JSON object, encrypts it through encrypt, and returns an envelope with the e2ee
 * marker, IV and ciphertext. decryptPayload reverses this through decrypt. The byte methods return
 * null on failure, while the JSON methods return the input object unchanged.
 */
package app.ui2

import android.util.Base64
import org.json.JSONException
import org.json.JSONObject
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object E2eeCrypto {
    /**
     * One shared generator supplies a fresh IV for every encryption.
     */
    val random = SecureRandom()

    /**
     * Returns null for blank input, text neither decoder accepts, or a decoded length that is not
     * a valid AES key size.
     */
    fun decodeKey(keyB64: String): ByteArray? {
        val trimmed = keyB64.trim()
        if (trimmed.isEmpty()) return null
        // Standard Base64 first, then URL-safe without wrapping
        val key =
            runCatching { Base64.decode(trimmed, Base64.DEFAULT) }.getOrNull()
                ?: runCatching { Base64.decode(trimmed, Base64.URL_SAFE or Base64.NO_WRAP) }.getOrNull()
                ?: return null
        // 16, 24 and 32 bytes are the AES-128, AES-192 and AES-256 key sizes; any other length is
        // rejected before the cipher is created.
        return if (key.size == 16 || key.size == 24 || key.size == 32) key else null
    }

    fun encrypt(bytes: ByteArray, keyB64: String): EncryptedPayload? {
        val key = decodeKey(keyB64) ?: return null
        return runCatching {
            // 12-byte random IV, 128-bit authentication tag
            val iv = ByteArray(12)
            random.nextBytes(iv)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            // The output is the input length plus the 16-byte tag that GCM appends.
            val ciphertext = cipher.doFinal(bytes)
            EncryptedPayload(
                ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP),
                ciphertext = ciphertext,
                ciphertextB64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP),
            )
        }.getOrNull()
    }

    /**
     * Returns null for an invalid key, an IV that is not 12 bytes, or a failed tag check;
     * runCatching absorbs the thrown exception.
     */
    fun decrypt(ivB64: String, ciphertext: ByteArray, keyB64: String): ByteArray? {
        val key = decodeKey(keyB64) ?: return null
        return runCatching {
            val iv = Base64.decode(ivB64.trim(), Base64.DEFAULT)
            if (iv.size != 12) return@runCatching null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            cipher.doFinal(ciphertext)
        }.getOrNull()
    }

    /**
     * Objects without the marker, calls with a blank key, envelopes missing iv or ct, and failed
     * decryption all return the input unchanged, so a caller cannot tell a pass-through from a
     * failure.
     */
    fun decryptPayload(obj: JSONObject, keyB64: String): JSONObject {
        if (obj.optString("e2ee", "") != "aes-256-gcm-v1") return obj
        val key = keyB64.trim()
        if (key.isEmpty()) return obj
        val iv = obj.optString("iv", "")
        val ctB64 = obj.optString("ct", "")
        if (iv.isEmpty() || ctB64.isEmpty()) return obj
        return runCatching {
            val ciphertext = Base64.decode(ctB64, Base64.DEFAULT)
            val plainBytes = decrypt(iv, ciphertext, key) ?: return@runCatching obj
            JSONObject(String(plainBytes, Charsets.UTF_8))
        }.getOrElse { obj }
    }

    /**
     * With a blank key or a failed encryption the plain object is returned. Otherwise every
     * original field sits inside ct, and the envelope carries only three keys.
     */
    @Throws(JSONException::class)
    fun encryptPayload(obj: JSONObject, keyB64: String): JSONObject {
        val key = keyB64.trim()
        if (key.isEmpty()) return obj
        val plain = obj.toString().toByteArray(Charsets.UTF_8)
        val encrypted = encrypt(plain, key) ?: return obj
        return JSONObject()
            .put("e2ee", "aes-256-gcm-v1")
            .put("iv", encrypted.ivB64)
            .put("ct", encrypted.ciphertextB64)
    }
}
