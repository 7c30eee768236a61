/*
 * Holds pending upload points per owner key in insertion order, all behind one monitor.
 * Re-enqueuing a clientEventId moves it to the tail, and once an owner's list exceeds its limit
 * the oldest points are dropped from the head. Reads return copies, so callers can't mutate the
 * stored lists.
 */
package com.example.gpsapp_mobile.tracking

/** In-memory, owner-scoped FIFO queue bounded per owner. */
internal class InMemoryTrackingPendingQueueStore : TrackingPendingQueueStore {
    private val queues = LinkedHashMap<String, MutableList<PendingUploadPoint>>()

    @Synchronized
    override fun countForOwner(ownerKey: String): Int = queues[ownerKey]?.size ?: 0

    @Synchronized
    override fun maxRecordedAtMs(ownerKey: String): Long = queues[ownerKey]
        ?.maxOfOrNull { TrackingPendingQueueDb.parseRecordedAtMs(it.recordedAt) } ?: 0L

    @Synchronized
    override fun peek(ownerKey: String, limit: Int): List<PendingUploadPoint> {
        if (limit <= 0) return emptyList()
        return queues[ownerKey]?.take(limit)?.toList().orEmpty()
    }

    @Synchronized
    override fun loadAll(ownerKey: String): List<PendingUploadPoint> =
        queues[ownerKey]?.toMutableList() ?: mutableListOf()

    @Synchronized
    override fun enqueue(ownerKey: String, point: PendingUploadPoint, maxPerOwner: Int): Boolean =
        enqueueAll(ownerKey, listOf(point), maxPerOwner)

    @Synchronized
    override fun enqueueAll(
        ownerKey: String,
        points: List<PendingUploadPoint>,
        maxPerOwner: Int,
    ): Boolean {
        if (points.isEmpty()) return true
        // A limit of zero or below still keeps one point.
        val ownerLimit = maxPerOwner.coerceAtLeast(1)
        val queue = queues.getOrPut(ownerKey) { mutableListOf() }
        points.forEach { point ->
            queue.removeAll { it.clientEventId == point.clientEventId }
            queue += point
        }
        // With limit 3, [a,b,c] plus b,d becomes [a,c,b,d], then a is dropped, leaving [c,b,d].
        while (queue.size > ownerLimit) queue.removeAt(0)
        return true
    }

    @Synchronized
    override fun replaceForOwner(
        ownerKey: String,
        points: List<PendingUploadPoint>,
        maxPerOwner: Int,
    ): Boolean {
        val ownerLimit = maxPerOwner.coerceAtLeast(1)
        // Keeps only the newest points when the list is over the limit; an empty list empties the
        // owner's queue.
        queues[ownerKey] = points.takeLast(ownerLimit).toMutableList()
        return true
    }

    @Synchronized
    override fun deleteIds(ownerKey: String, clientEventIds: Collection<String>): Boolean {
        val ids = clientEventIds.toHashSet()
        queues[ownerKey]?.removeAll { it.clientEventId in ids }
        return true
    }
}
