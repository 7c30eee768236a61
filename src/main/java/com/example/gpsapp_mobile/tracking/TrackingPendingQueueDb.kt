/*
 * SQLite implementation of TrackingPendingQueueStore. Points are kept per owner key in insertion
 * order (the autoincrement seq), each stored as a JSON payload. Re-enqueuing a clientEventId
 * deletes the old row and inserts a new one at the tail, and the oldest rows beyond the owner's cap
 * are deleted. Writes run in one transaction each and report failure as false. All SQL takes its
 * values as parameters.
 */
package com.example.gpsapp_mobile.tracking

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * Persists the pending upload queue of location points in one SQLite table, one row per owner key
 * and clientEventId, with the autoincrement seq giving the order that select reads back oldest
 * first. Every write method goes through write, which wraps its block in a single transaction and
 * turns any exception into a logged warning and a false result, so a batch is stored whole or not
 * at all. Points enter through insert, and enqueueAll then trims the owner's rows to the newest
 * maxPerOwner inside the same transaction. Every queue operation is synchronized on the instance,
 * so calls on one helper run one at a time.
 */
internal class TrackingPendingQueueDb(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, 1),
    TrackingPendingQueueStore {

    /**
     * The UNIQUE pair lets an owner hold each clientEventId once, which is why insert deletes
     * before inserting. Under AUTOINCREMENT, seq values are not reused, so a higher seq always
     * means a later insert.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (seq INTEGER PRIMARY KEY AUTOINCREMENT, owner_key TEXT NOT NULL, " +
                "client_event_id TEXT NOT NULL, recorded_at_ms INTEGER NOT NULL, payload TEXT NOT NULL, " +
                "UNIQUE(owner_key, client_event_id))",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Counts only this owner's rows and gives 0 when there are none.
     */
    @Synchronized
    override fun countForOwner(ownerKey: String): Int =
        DatabaseUtils.queryNumEntries(readableDatabase, TABLE, "owner_key = ?", arrayOf(ownerKey)).toInt()

    /**
     * MAX over no rows yields a single NULL, which maps to 0. That is also the value
     * parseRecordedAtMs gives an unparsable time, so 0 stands both for an empty queue and for rows
     * whose recordedAt did not parse.
     */
    @Synchronized
    override fun maxRecordedAtMs(ownerKey: String): Long =
        readableDatabase.rawQuery("SELECT MAX(recorded_at_ms) FROM $TABLE WHERE owner_key = ?", arrayOf(ownerKey))
            .use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else 0L }

    /**
     * A limit of zero or below returns empty without querying, since SQLite treats a negative
     * LIMIT as no limit. Otherwise it returns the oldest points by seq: limit 2 over seqs 4, 7 and
     * 9 gives 4 and 7.
     */
    @Synchronized
    override fun peek(ownerKey: String, limit: Int): List<PendingUploadPoint> =
        if (limit <= 0) emptyList() else select(ownerKey, limit.toString())

    /**
     * A null limit reads the owner's whole queue, oldest first.
     */
    @Synchronized
    override fun loadAll(ownerKey: String): List<PendingUploadPoint> = select(ownerKey, null)

    /**
     * A single point takes the batch path, so it also moves to the tail and triggers the trim.
     */
    @Synchronized
    override fun enqueue(ownerKey: String, point: PendingUploadPoint, maxPerOwner: Int): Boolean =
        enqueueAll(ownerKey, listOf(point), maxPerOwner)

    /**
     * Points are inserted in list order, so the last one in points ends up newest. Because the
     * trim runs in the same transaction, a failed insert leaves both the queue and its size
     * unchanged.
     */
    @Synchronized
    override fun enqueueAll(ownerKey: String, points: List<PendingUploadPoint>, maxPerOwner: Int): Boolean {
        // An empty batch counts as success without opening the database or trimming.
        if (points.isEmpty()) return true
        // With a cap of 3 and seqs 1 to 5 for this owner, the subquery keeps 5, 4 and 3 and the
        // delete removes 1 and 2. Other owners' rows stay, because both the delete and the
        // subquery filter on owner_key.
        return write { db ->
            points.forEach { point -> insert(db, ownerKey, point) }
            // Keeps the newest rows within the cap; a cap of zero or below still keeps one.
            db.execSQL(
                "DELETE FROM $TABLE WHERE owner_key = ? AND seq NOT IN " +
                    "(SELECT seq FROM $TABLE WHERE owner_key = ? ORDER BY seq DESC LIMIT ?)",
                arrayOf<Any>(ownerKey, ownerKey, maxPerOwner.coerceAtLeast(1)),
            )
        }
    }

    /**
     * Clears the owner's rows and writes the given points in one transaction, so a failure keeps
     * the old queue. An empty list empties the queue and still reports true.
     */
    @Synchronized
    override fun replaceForOwner(ownerKey: String, points: List<PendingUploadPoint>, maxPerOwner: Int): Boolean =
        write { db ->
            db.delete(TABLE, "owner_key = ?", arrayOf(ownerKey))
            // takeLast keeps the newest end of the list: a cap of 2 over a, b, c stores b, then c.
            // Duplicate ids within the list collapse to the later one through insert.
            points.takeLast(maxPerOwner.coerceAtLeast(1)).forEach { point -> insert(db, ownerKey, point) }
        }

    /**
     * Ids that are not queued delete nothing and still count as success.
     */
    @Synchronized
    override fun deleteIds(ownerKey: String, clientEventIds: Collection<String>): Boolean = write { db ->
        clientEventIds.forEach { id ->
            db.delete(TABLE, "owner_key = ? AND client_event_id = ?", arrayOf(ownerKey, id))
        }
    }

    /** Deletes any row with the same clientEventId first, so the point moves to the tail. */
    private fun insert(db: SQLiteDatabase, ownerKey: String, point: PendingUploadPoint) {
        // Deleting first avoids a UNIQUE conflict on re-enqueue and gives the point a fresh,
        // larger seq.
        db.delete(TABLE, "owner_key = ? AND client_event_id = ?", arrayOf(ownerKey, point.clientEventId))
        // insertOrThrow makes a failed insert throw, so write rolls back the whole batch and
        // returns false.
        db.insertOrThrow(TABLE, null, ContentValues().apply {
            put("owner_key", ownerKey)
            put("client_event_id", point.clientEventId)
            // Kept outside the payload so that maxRecordedAtMs can use SQL MAX without decoding
            // JSON.
            put("recorded_at_ms", parseRecordedAtMs(point.recordedAt))
            put("payload", encode(point).toString())
        })
    }

    /**
     * A payload that is not valid JSON, or that lacks a required key, throws out of the read
     * rather than being skipped.
     */
    private fun select(ownerKey: String, limit: String?): List<PendingUploadPoint> =
        readableDatabase.query(TABLE, arrayOf("payload"), "owner_key = ?", arrayOf(ownerKey), null, null, "seq ASC", limit)
            .use { cursor ->
                buildList { while (cursor.moveToNext()) add(decode(JSONObject(cursor.getString(0)))) }
            }

    /**
     * setTransactionSuccessful is reached only if block returns, so endTransaction commits on
     * success and rolls back when block throws. The exception then reaches runCatching.
     */
    private fun write(block: (SQLiteDatabase) -> Unit): Boolean = runCatching {
        // Opening the writable database can itself throw, which also ends as false.
        val db = writableDatabase
        db.beginTransaction()
        try {
            block(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }.onFailure { TrackingLogSanitizer.warning(TAG, "pending queue write failed", it) }.isSuccess

    companion object {
        private const val DATABASE_NAME = "gpsapp_tracking_pending.db"
        private const val TABLE = "pending_points"
        private const val TAG = "GPSAPP_BG"

        /** An ISO-8601 time such as 2026-01-01T00:00:00Z in epoch ms; anything unparsable gives 0. */
        fun parseRecordedAtMs(recordedAt: String): Long =
            runCatching { OffsetDateTime.parse(recordedAt).toInstant().toEpochMilli() }.getOrDefault(0L)

        /**
         * Nullable numbers are written as JSONObject.NULL so that their key is present, and decode
         * turns them back into null.
         */
        private fun encode(point: PendingUploadPoint) = JSONObject().apply {
            put("clientEventId", point.clientEventId)
            put("deviceId", point.deviceId)
            put("userId", point.userId)
            put("projectId", point.projectId)
            put("recordedAt", point.recordedAt)
            put("latitude", point.latitude)
            put("longitude", point.longitude)
            put("accuracy", point.accuracy ?: JSONObject.NULL)
            put("speed", point.speed ?: JSONObject.NULL)
            put("batteryLevel", point.batteryLevel ?: JSONObject.NULL)
            put("isOffline", point.isOffline)
            put("mapLatitude", point.mapLatitude ?: JSONObject.NULL)
            put("mapLongitude", point.mapLongitude ?: JSONObject.NULL)
            put("provider", point.provider)
            put("isMocked", point.isMocked)
        }

        /**
         * Required keys are read with get calls, which throw JSONException when a key is missing.
         * optional treats a missing key like an explicit null, because isNull is true for both.
         */
        private fun decode(json: JSONObject): PendingUploadPoint {
            fun optional(key: String): Double? = if (json.isNull(key)) null else json.getDouble(key)
            return PendingUploadPoint(
                clientEventId = json.getString("clientEventId"),
                deviceId = json.getString("deviceId"),
                userId = json.getString("userId"),
                projectId = json.getString("projectId"),
                recordedAt = json.getString("recordedAt"),
                latitude = json.getDouble("latitude"),
                longitude = json.getDouble("longitude"),
                accuracy = optional("accuracy"),
                speed = optional("speed"),
                batteryLevel = optional("batteryLevel"),
                isOffline = json.getBoolean("isOffline"),
                mapLatitude = optional("mapLatitude"),
                mapLongitude = optional("mapLongitude"),
                provider = json.getString("provider"),
                isMocked = json.getBoolean("isMocked"),
            )
        }
    }
}
