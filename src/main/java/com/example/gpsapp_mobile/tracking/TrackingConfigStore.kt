/*
 * Keeps the background tracking settings in a private preferences file: the last TrackingConfig
 * without its access token (which AppSessionTokenStore keeps encrypted), whether tracking is
 * enabled, the active session generation, and the revocation record (a tombstone for the revoked
 * active session and the revoked generation, which stays so that it can never be started again).
 * Every write is committed synchronously and a failed commit throws through
 * TrackingPersistencePolicy.requireCommit.
 */
package com.example.gpsapp_mobile.tracking

import android.content.Context

class TrackingConfigStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val tokens by lazy { AppSessionTokenStore(context, this) }

    fun isEnabled(): Boolean = preferences.getBoolean(KEY_ENABLED, false)

    fun activeGeneration(): String? = preferences.getString(KEY_GENERATION, null)

    fun revokedGeneration(): String? = preferences.getString(KEY_REVOKED_GENERATION, null)

    fun isTombstoneSet(): Boolean = preferences.getBoolean(KEY_TOMBSTONE, false)

    fun identity(): TrackingIdentity? {
        val userId = preferences.getString("userId", null) ?: return null
        val projectId = preferences.getString("projectId", null) ?: return null
        val deviceId = preferences.getString("deviceId", null) ?: return null
        return TrackingIdentity(userId, projectId, deviceId)
    }

    /** The generation is the stored, enabled and unrevoked one: results for it may still apply. */
    fun isGenerationActive(generation: String?): Boolean = isEnabled() &&
        TrackingSessionGenerationPolicy.canMutateActive(generation, activeGeneration(), isTombstoneSet(), false)

    /**
     * Stores [config] as the enabled session, its token encrypted; an activation clears the
     * tombstone, while the revoked generation stays on record.
     */
    fun save(config: TrackingConfig) {
        TrackingPersistencePolicy.requireCommit(tokens.write(config.accessToken), "access token")
        TrackingPersistencePolicy.requireCommit(
            preferences.edit()
                .putString("apiBaseUrl", config.apiBaseUrl)
                .putString("deviceId", config.deviceId)
                .putString("userId", config.userId)
                .putString("projectId", config.projectId)
                .putLong("scanIntervalMs", config.scanIntervalMs)
                .putInt("powerSavingThresholdPercent", config.powerSavingThresholdPercent)
                .putString("dataCollectionStartTime", config.dataCollectionStartTime)
                .putString("dataCollectionEndTime", config.dataCollectionEndTime)
                .putString(KEY_GENERATION, config.sessionGeneration)
                .putBoolean(KEY_ENABLED, true)
                .putBoolean(KEY_TOMBSTONE, false)
                .remove(KEY_LEGACY_TOKEN)
                .commit(),
            "tracking config",
        )
    }

    /** The stored config with its decrypted token, or null when anything it needs is missing. */
    fun load(): TrackingConfig? {
        val identity = identity() ?: return null
        return TrackingConfig(
            apiBaseUrl = preferences.getString("apiBaseUrl", null) ?: return null,
            deviceId = identity.deviceId,
            userId = identity.userId,
            projectId = identity.projectId,
            accessToken = tokens.read() ?: return null,
            scanIntervalMs = preferences.getLong("scanIntervalMs", 60_000L),
            powerSavingThresholdPercent = preferences.getInt("powerSavingThresholdPercent", 0),
            sessionGeneration = activeGeneration() ?: return null,
            dataCollectionStartTime = preferences.getString("dataCollectionStartTime", "").orEmpty(),
            dataCollectionEndTime = preferences.getString("dataCollectionEndTime", "").orEmpty(),
        )
    }

    /** Disables tracking, records [generation] as revoked and clears the access token. */
    fun revoke(generation: String) {
        TrackingPersistencePolicy.requireCommit(
            preferences.edit()
                .putBoolean(KEY_ENABLED, false)
                .putBoolean(KEY_TOMBSTONE, true)
                .putString(KEY_REVOKED_GENERATION, generation.trim())
                .commit(),
            "session revocation",
        )
        TrackingPersistencePolicy.requireCommit(tokens.clear(), "access token clear")
    }

    /** The token an earlier version kept here, which AppSessionTokenStore migrates once. */
    fun readSecureAccessToken(): String? = preferences.getString(KEY_LEGACY_TOKEN, null)

    private companion object {
        const val PREFERENCES_NAME = "gpsapp_tracking_config"
        const val KEY_ENABLED = "enabled"
        const val KEY_GENERATION = "sessionGeneration"
        const val KEY_TOMBSTONE = "revocationTombstone"
        const val KEY_REVOKED_GENERATION = "revokedGeneration"
        const val KEY_LEGACY_TOKEN = "accessToken"
    }
}
