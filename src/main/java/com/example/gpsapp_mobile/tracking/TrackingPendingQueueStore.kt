/*
 * Declares the storage contract for pending upload points, partitioned by an owner key. Every
 * operation takes that key, and each write reports its success as a Boolean.
 */
package com.example.gpsapp_mobile.tracking

interface TrackingPendingQueueStore {
    fun loadAll(ownerKey: String): List<PendingUploadPoint>
    fun enqueue(ownerKey: String, point: PendingUploadPoint, maxPerOwner: Int = DEFAULT_MAX_PENDING_UPLOADS): Boolean
    fun enqueueAll(
        ownerKey: String,
        points: List<PendingUploadPoint>,
        maxPerOwner: Int = DEFAULT_MAX_PENDING_UPLOADS,
    ): Boolean
    fun replaceForOwner(ownerKey: String, points: List<PendingUploadPoint>, maxPerOwner: Int = DEFAULT_MAX_PENDING_UPLOADS): Boolean
    fun peek(ownerKey: String, limit: Int): List<PendingUploadPoint>
    fun deleteIds(ownerKey: String, clientEventIds: Collection<String>): Boolean
    fun countForOwner(ownerKey: String): Int
    fun maxRecordedAtMs(ownerKey: String): Long

    companion object {
        /**
         * This is the per-owner cap used when a caller passes no maxPerOwner.
         */
        const val DEFAULT_MAX_PENDING_UPLOADS = 10_000
    }
}
