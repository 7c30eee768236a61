/*
 * Turns failed commits into exceptions and decides whether background tracking may resume.
 */
package com.example.gpsapp_mobile.tracking

// Fails loudly when a state change could not be committed to storage.
object TrackingPersistencePolicy {
    fun requireCommit(committed: Boolean, operation: String): Boolean {
        if (!committed) throw TrackingPersistenceException(operation)
        return true
    }

    /**
     * Resuming needs the setting turned on and no revocation in this process.
     */
    fun allowBackgroundResume(enabled: Boolean, revokedForProcess: Boolean): Boolean {
        return enabled && !revokedForProcess
    }
}
