/*
 * Encrypts and decrypts a string token with an AES-GCM key held in the Android Keystore. The
 * output is Base64 of a 12-byte IV followed by the ciphertext and its tag. Both operations run
 * under one lock and return null on any failure instead of throwing. key() reuses the stored key
 * or creates one on first use.
 */
package com.example.gpsapp_mobile.tracking

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object AndroidSecureToken {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "gpsapp.session.access_token.v1"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val GCM_TAG_BITS = 128
    /**
     * Serialises key lookup and generation, so that two first-time calls cannot both create a key.
     */
    private val lock = Any()

    fun encrypt(value: String): String? = synchronized(lock) {
        // An empty token gives null rather than an encryption of nothing.
        if (value.isEmpty()) return null
        runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val encrypted = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
            // The GCM output includes the 16-byte tag. For example, a 10-byte token gives 26
            // encrypted bytes and a 38-byte payload.
            val payload = ByteArray(IV_BYTES + encrypted.size)
            cipher.iv.also { iv ->
                require(iv.size == IV_BYTES)
                iv.copyInto(payload, destinationOffset = 0)
            }
            encrypted.copyInto(payload, destinationOffset = IV_BYTES)
            Base64.encodeToString(payload, Base64.NO_WRAP)
        }.getOrNull()
    }

    fun decrypt(encoded: String): String? = synchronized(lock) {
        runCatching {
            val payload = Base64.decode(encoded, Base64.NO_WRAP)
            // Requires at least one byte after the IV. Payloads too short for the tag fail in
            // doFinal and give null.
            require(payload.size > IV_BYTES)
            val iv = payload.copyOfRange(0, IV_BYTES)
            val encrypted = payload.copyOfRange(IV_BYTES, payload.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(GCM_TAG_BITS, iv),
            )
            // A result that is blank after trimming gives null, the same as a failure.
            String(cipher.doFinal(encrypted), StandardCharsets.UTF_8).trim().takeIf {
                it.isNotEmpty()
            }
        }.getOrNull()
    }

    private fun key(): SecretKey {
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE,
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }
}
