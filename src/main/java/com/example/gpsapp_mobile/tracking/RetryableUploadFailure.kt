/*
 * Exception for a temporary upload failure, carrying the status and an optional retry delay.
 */
package com.example.gpsapp_mobile.tracking

class RetryableUploadFailure(
    val statusCode: Int,
    val retryAfterMs: Long? = null,
) : RuntimeException("upload temporarily failed with status $statusCode")
