/*
 * Result of TrackingSessionReconciliation.stopDisposition for an incoming stop request.
 */
package com.example.gpsapp_mobile.tracking

enum class TrackingStopDisposition {
    RETIRE_ACTIVE,
    ALREADY_SUPERSEDED,
    REJECT,
}
