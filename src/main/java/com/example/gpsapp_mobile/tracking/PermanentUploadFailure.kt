/*
 * Exception for a rejected upload that keeps the status code and adds detail to the message only
 * when detail is given.
 */
package com.example.gpsapp_mobile.tracking

class PermanentUploadFailure(
    val statusCode: Int,
    detail: String? = null,
) : RuntimeException(
    if (detail == null) {
        "upload rejected with status $statusCode"
    } else {
        "upload rejected with status $statusCode: $detail"
    },
)
