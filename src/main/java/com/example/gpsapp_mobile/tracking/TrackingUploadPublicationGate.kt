/*
 * Every publish goes to the supplied dispatcher. Once it runs, it is dropped if isCurrent rejects
 * the captured worker generation and owner.
 */
package com.example.gpsapp_mobile.tracking

/** Publishes upload-derived state only while the worker generation and owner are still current. */
internal class TrackingUploadPublicationGate<T>(
    private val dispatch: ((() -> Unit) -> Unit),
    private val isCurrent: (workerGeneration: Long, owner: T) -> Boolean,
    private val markUploadSuccessful: () -> Unit,
    private val notify: (title: String, text: String) -> Unit,
) {
    fun publish(
        workerGeneration: Long,
        owner: T,
        title: String,
        text: String,
        markSuccessful: Boolean,
    ) {
        // The check runs inside the dispatched block, so a change made while the block was queued
        // still suppresses it. Success is marked before the notification is sent.
        dispatch {
            if (isCurrent(workerGeneration, owner)) {
                if (markSuccessful) markUploadSuccessful()
                notify(title, text)
            }
        }
    }
}
