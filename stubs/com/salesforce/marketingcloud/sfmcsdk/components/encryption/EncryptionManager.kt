// Stand-in for the host SDK's encryption (not served by any registry): AES-GCM under a key kept in its preferences.
package com.salesforce.marketingcloud.sfmcsdk.components.encryption

import android.content.SharedPreferences
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptionManager(preferences: SharedPreferences) {
    private val key = SecretKeySpec(
        Base64.getDecoder().decode(
            preferences.getString(KEY, null) ?: Base64.getEncoder()
                .encodeToString(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)
                .also { preferences.edit().putString(KEY, it).commit() }
        ),
        "AES"
    )

    /** A fresh IV before the cipher text, Base64. */
    fun encrypt(plain: String): String {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv)) }
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain.toByteArray()))
    }

    /** Null when the text was not made by [encrypt] under this key. */
    fun decrypt(encrypted: String): String? = try {
        val bytes = Base64.getDecoder().decode(encrypted)
        val cipher = Cipher.getInstance(TRANSFORMATION)
            .apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, IV_BYTES)) }
        String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES))
    } catch (e: GeneralSecurityException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    private companion object {
        const val KEY = "aesKey"
        const val IV_BYTES = 12
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
