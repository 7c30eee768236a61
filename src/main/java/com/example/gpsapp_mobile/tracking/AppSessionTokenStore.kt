/*
 * Keeps one access token in a private preferences file, always encrypted on write and decrypted on
 * read through the injected functions. When no ciphertext is stored and the initialized flag is
 * unset, read migrates a legacy token by writing it here. Every successful write or clear sets
 * that flag, so migration happens at most once. All operations share one monitor.
 */
package com.example.gpsapp_mobile.tracking

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores the user-scoped API access token. The token is encrypted before it
 * reaches SharedPreferences, and it is kept in its own preferences file,
 * separate from the tracking settings.
 */
internal class AppSessionTokenStore(
    private val preferences: SharedPreferences,
    private val legacyRead: () -> String?,
    private val encrypt: (String) -> String? = AndroidSecureToken::encrypt,
    private val decrypt: (String) -> String? = AndroidSecureToken::decrypt,
) {
    constructor(context: Context, tracking: TrackingConfigStore) : this(
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
        legacyRead = tracking::readSecureAccessToken,
    )

    @Synchronized
    fun read(): String? {
        preferences.getString(KEY_TOKEN, null)?.takeIf(String::isNotBlank)?.let {
            // A failed decrypt yields null without falling back to the legacy token.
            return decrypt(it)
        }
        if (preferences.getBoolean(KEY_INITIALIZED, false)) return null

        // One-time migration of a token held by the legacy store. It is only
        // returned once it has been rewritten through this encrypted store.
        val migrated = legacyRead()?.trim()?.takeIf(String::isNotEmpty) ?: return null
        // Returns null when encrypting or committing fails, leaving the flag unset so the legacy
        // source is tried again on the next read.
        return migrated.takeIf(::write)
    }

    @Synchronized
    fun write(value: String): Boolean {
        val normalized = value.trim().takeIf(String::isNotEmpty) ?: return false
        val encrypted = encrypt(normalized) ?: return false
        // commit writes synchronously and reports success, which becomes the returned Boolean.
        return preferences.edit()
            .putString(KEY_TOKEN, encrypted)
            .putBoolean(KEY_INITIALIZED, true)
            .commit()
    }

    @Synchronized
    fun clear(): Boolean {
        // Remove the encrypted token entirely and keep the store marked as
        // initialized so the legacy token is not migrated again.
        return preferences.edit()
            .remove(KEY_TOKEN)
            .putBoolean(KEY_INITIALIZED, true)
            .commit()
    }

    companion object {
        const val PREFERENCES_NAME = "gpsapp_app_session_secure_v2"
        private const val KEY_TOKEN = "encrypted_access_token"
        private const val KEY_INITIALIZED = "initialized"
    }
}
