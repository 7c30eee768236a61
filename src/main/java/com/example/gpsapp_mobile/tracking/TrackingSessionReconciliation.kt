/*
 * Remembers recently replaced session generations so that a late stop request can be classified. A
 * stop for the stored generation retires it, and one for a replaced generation is reported as
 * already superseded. Anything else is rejected unless its identity equals the stored identity.
 */
package com.example.gpsapp_mobile.tracking

class TrackingSessionReconciliation {
    private val supersededGenerations = ArrayDeque<String>()

    fun recordActivation(previousGeneration: String?, activeGeneration: String) {
        val previous = previousGeneration?.trim()
        // The trimmed previous value is compared with activeGeneration as given. Nothing is
        // recorded when previous is invalid or unchanged.
        if (!TrackingSessionGenerationPolicy.isValid(previous) || previous == activeGeneration) return
        // Removing first moves a repeat to the newest end instead of storing it twice. Beyond 32
        // entries the oldest are dropped.
        supersededGenerations.remove(previous)
        supersededGenerations.addLast(previous!!)
        while (supersededGenerations.size > MAX_SUPERSEDED_GENERATIONS) {
            supersededGenerations.removeFirst()
        }
    }

    fun stopDisposition(
        requestedGeneration: String?,
        requestedIdentity: TrackingIdentity?,
        storedGeneration: String?,
        storedIdentity: TrackingIdentity?,
    ): TrackingStopDisposition {
        val requested = requestedGeneration?.trim()
        if (!TrackingSessionGenerationPolicy.isValid(requested)) return TrackingStopDisposition.REJECT
        // With no valid stored generation, any valid request retires the active session.
        if (!TrackingSessionGenerationPolicy.isValid(storedGeneration)) {
            return TrackingStopDisposition.RETIRE_ACTIVE
        }
        if (requested == storedGeneration?.trim()) return TrackingStopDisposition.RETIRE_ACTIVE
        if (requested in supersededGenerations) return TrackingStopDisposition.ALREADY_SUPERSEDED
        return if (requestedIdentity != null && requestedIdentity == storedIdentity) {
            TrackingStopDisposition.RETIRE_ACTIVE
        } else {
            TrackingStopDisposition.REJECT
        }
    }

    private companion object {
        const val MAX_SUPERSEDED_GENERATIONS = 32
    }
}
