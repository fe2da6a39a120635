/*
 * Keeps queued events in a SQLite table, turning each QueueEvent into encrypted ContentValues and
 * back through the EncryptionManager. Most interface methods forward to the shared SQLiteDAO
 * helper extensions, which act on tableName and fall back to placeholder results while db is null.
 * Reads walk a cursor and delete rows that fail to convert once the cursor is used up. Writes keep
 * the table bounded: consent rows are replaced inside a transaction, events that reach the failure
 * limit are purged, trimming drops rows past a cap, and insertTriggerListener is notified when the
 * row count reaches a multiple of 20.
 */
package com.salesforce.marketingcloud.cdp.storage.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils

import com.salesforce.marketingcloud.cdp.events.Event
import com.salesforce.marketingcloud.cdp.exceptions.QueueEventConversionException
import com.salesforce.marketingcloud.cdp.logging.CdpLogger
import com.salesforce.marketingcloud.cdp.storage.db.EventTable
import com.salesforce.marketingcloud.cdp.storage.events.QueueEvent
import com.salesforce.marketingcloud.sfmcsdk.components.encryption.EncryptionManager

import java.util.Locale

internal class QueueEventDaoImpl(

    override var db: SQLiteDatabase?,
    private val encryptionManager: EncryptionManager,

) : QueueEventDao {

    /**
     * Called by insert after a row is stored whenever the total row count is a multiple of
     * MINIMUM_EVENT_THRESHOLD, so at 20, 40, 60 and so on.
     */
    override var insertTriggerListener: InsertTriggerListener? = null

    override val tableName: String = EventTable.name

    override val maxRows: Int = 200

    companion object {
        const val TAG = "~!QueueEventDaoImpl"
        const val MINIMUM_EVENT_THRESHOLD = 20
        const val MAX_ALLOWED_FAILURES = 5
    }

    /**
     * Removes every row whose failed_attempts is at least minFailures, so 3 removes rows with 3, 4
     * or more attempts.
     */
    override fun deleteFailed(minFailures: Int): Int {
        return delete("failed_attempts >= ?", arrayOf(minFailures.toString()))
    }

    override fun delete(whereClause: String?, whereArgs: Array<String>?): Int = deleteImpl(whereClause, whereArgs)

    override fun query(
        projection: Array<String>?,
        whereClause: String?,
        whereArgs: Array<String>?,
        groupBy: String?,
        having: String?,
        orderBy: String?,
        limit: String?
    ): Cursor? = queryImpl(projection, whereClause, whereArgs, groupBy, having, orderBy, limit)

    override fun update(values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int =
        updateImpl(values, whereClause, whereArgs)

    override fun getCurrentRows(): Long = getCurrentRowsImpl()

    override fun execSql(sql: String) {
        execSqlImpl(sql)
    }

    override fun deleteAllExceptConsent(): Int = deleteAllExceptConsentImpl()

    /**
     * No where clause is passed, so request_id is set to null on every row in the table.
     */
    override fun clearAllRequestIds(): Int = updateWithDefaults(
        ContentValues(1).apply { putNull("request_id") }
    )

    override fun clearWithRequestId(requestId: String): Int = update(
        ContentValues(1).apply { putNull("request_id") },
        "request_id = ?",
        arrayOf(requestId)
    )

    override fun getAll(): List<QueueEvent> {
        return queryWithDefaults(orderBy = "created_date")?.let { cursor ->
            cursorToQueueEventList(cursor)
        } ?: listOf()
    }


    /**
     * Quotes each id into an IN list, so ["a","b"] becomes event_id IN ('a','b').
     */
    override fun deleteById(eventIds: Array<String>): Int {
        return deleteWithDefaults("event_id IN ('${TextUtils.join("','", eventIds)}')")
    }


    /**
     * Consent events are found by the CONSENT category's priority and come back oldest first.
     */
    override fun getConsent(): List<QueueEvent> {
        return queryWithDefaults(
            whereClause = "priority=?",
            whereArgs = arrayOf(Event.Category.CONSENT.priority.toString()),
            orderBy = "created_date"
        )?.let { cursor -> cursorToQueueEventList(cursor) }
            ?: listOf()
    }

    internal fun deleteConsent(): Int = delete("priority=?", arrayOf(Event.Category.CONSENT.priority.toString()))

    /**
     * Converts rows lazily while the cursor advances; the cursor is closed only when moveToNext
     * returns false, so the sequence must be fully consumed, which toList does.
     */
    private fun cursorToQueueEventList(cursor: Cursor): List<QueueEvent> {
        val corruptedEventIds = mutableListOf<String>()
        // Walks the cursor row by row and closes it once exhausted
        val eventList = generateSequence {
            if (cursor.moveToNext()) {
                cursor
            } else {
                cursor.close()
                null
            }
        }.mapNotNull {
            try {
                QueueEvent.fromCursor(it, encryptionManager)
            } catch (e: QueueEventConversionException) {
                // A failure that carries no eventId is dropped from the result but cannot be
                // deleted.
                e.eventId?.let { eventId -> corruptedEventIds.add(eventId) }
                null
            }
        }.toList()
        if (corruptedEventIds.size > 0) {
            val idsArr = corruptedEventIds.toTypedArray()
            CdpLogger.w(TAG) { "Corrupted entities with the following IDs were deleted: ${idsArr.contentToString()}" }
            // Runs after toList, so the cursor is already closed before the table is modified.
            deleteById(idsArr)
        }
        return eventList
    }

    override fun trimTableIfNecessary(maxRows: Int) {
        val currentRows = getCurrentRows()
        if (currentRows >= maxRows) {
            // With 205 rows and maxRows 200 the limit is 5; at exactly 200 rows it is 0 and the
            // subquery selects nothing.
            val limit = currentRows - maxRows


            // Rows with the highest priority value go first, and among equal priorities the oldest
            // created_date goes first.
            val deleteOldestSql =
                String.format(
                    Locale.US,
                    "%s IN ( SELECT %s FROM %s ORDER BY %s DESC, %s ASC LIMIT %d )", "event_id", "event_id", tableName,
                    "priority", "created_date", limit
                )

            deleteWithDefaults(deleteOldestSql)
        }
    }

    override fun incrementFailedCount(ids: Array<String>) {
        try {
            // Only rows still below MAX_ALLOWED_FAILURES are incremented, so a row's count stops
            // at that value.
            execSql("UPDATE $tableName SET failed_attempts = failed_attempts + 1 WHERE event_id IN ('${TextUtils.join("','", ids)}') AND failed_attempts<$MAX_ALLOWED_FAILURES;")
            // Purges every row that has reached the limit, including rows that were there before
            // this call.
            val rowsCut = delete("failed_attempts>=$MAX_ALLOWED_FAILURES", null)
            if (rowsCut > 0) {
                CdpLogger.d(TAG) { "$rowsCut records cleaned up." }
            }
        } catch (sqlException: SQLException) {
            CdpLogger.e(TAG) { "failed_attempts column failed to increment" }
        }
    }

    override fun insertOrUpdate(queueEvent: QueueEvent): Long {
        var insertSuccess: Long
        try {
            db?.beginTransaction()
            // Existing consent rows are removed and the new event inserted in one transaction; if
            // anything throws, endTransaction runs without setTransactionSuccessful and the delete
            // is rolled back too.
            deleteConsent()
            insertSuccess = insert(queueEvent)
            db?.setTransactionSuccessful()
        } catch (e: Exception) {
            // Any exception is reported as 0 instead of propagating to the caller.
            insertSuccess = 0L
        } finally {
            db?.endTransaction()
        }
        return insertSuccess
    }

    override fun insert(queueEvent: QueueEvent): Long {
        CdpLogger.d(TAG) { "Inserting $queueEvent ..." }
        val insertSuccess = insert(queueEvent.toContentValues(encryptionManager))
        // Counts rows after the insert, so the threshold check sees the new row.
        if (getCurrentRows() % MINIMUM_EVENT_THRESHOLD == 0L) {
            insertTriggerListener?.onInsertTriggerThresholdReached()
        }
        return insertSuccess
    }

}
