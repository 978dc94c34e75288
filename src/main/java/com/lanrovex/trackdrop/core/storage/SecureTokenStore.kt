/*
 * Encrypts each named value before writing it to app-private preferences and decrypts it on read.
 * put and get each build a fresh cipher and get the key through secretKey, which creates it on
 * first use. clear and a blank put both simply drop the entry.
 */
package com.lanrovex.trackdrop.core.storage

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps session values in SharedPreferences, encrypted with an AES-GCM key held in the Android
 * Keystore. Each value is stored as the Base64 IV and the Base64 ciphertext joined by ':'.
 */
class SecureTokenStore(context: Context) {
    private val prefs: SharedPreferences =
            context.getSharedPreferences(
                    "trackdrop.secure",
                    Context.MODE_PRIVATE,
            )
    private val keyStore =
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun put(name: String, value: String?) {
        // Null, empty or whitespace-only values remove the entry, so a later get returns null.
        if (value.isNullOrBlank()) {
            prefs.edit().remove(name).apply()
            return
        }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, secretKey())
        }
        val encrypted =
                cipher.doFinal(value.toByteArray(Charsets.UTF_8))

        // Init chose a fresh random IV, which is saved beside the ciphertext because decryption
        // must use the same one.
        val ivPart = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val ctPart = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        val stored = "$ivPart:$ctPart"

        prefs.edit().putString(name, stored).apply()
    }

    /**
     * Malformed Base64, a missing key or a failed tag check all turn into null through
     * runCatching.
     */
    fun get(name: String): String? =
            runCatching {
                val stored = prefs.getString(name, null) ?: return null
                // Base64 never contains ':', so the first colon splits the IV from the ciphertext;
                // a value without one counts as absent.
                val parts = stored.split(':', limit = 2)
                if (parts.size != 2) return null

                val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                    val iv = Base64.decode(parts[0], Base64.NO_WRAP)
                    // doFinal below checks the 128-bit tag and throws if the IV or ciphertext was
                    // altered.
                    init(
                            Cipher.DECRYPT_MODE,
                            secretKey(),
                            GCMParameterSpec(128, iv),
                    )
                }
                val encryptedBytes = Base64.decode(parts[1], Base64.NO_WRAP)
                String(cipher.doFinal(encryptedBytes), Charsets.UTF_8)
            }.getOrNull()

    fun clear(name: String) = prefs.edit().remove(name).apply()

    private fun secretKey(): SecretKey {
        val existing = keyStore.getKey(KEY_ALIAS, null)
        // Reusing the existing alias keeps earlier values decryptable; a new key is made only when
        // none is stored.
        if (existing is SecretKey) return existing

        val generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
                KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        private const val KEY_ALIAS = "trackdrop.session.v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
