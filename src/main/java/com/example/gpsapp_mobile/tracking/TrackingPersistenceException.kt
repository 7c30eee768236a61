/*
 * Signals a failed storage write and names the operation in its message.
 */
package com.example.gpsapp_mobile.tracking

class TrackingPersistenceException(
    val operation: String,
    cause: Throwable? = null,
) : IllegalStateException("$operation persistence failed", cause)
