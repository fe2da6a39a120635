/*
 * Declares the queue-event data access contract on SQLiteDAO and overrides its generic insert so
 * each new row is preceded by a table trim in the same transaction.
 */
package com.salesforce.marketingcloud.cdp.storage.dao

import android.content.ContentValues
import com.salesforce.marketingcloud.cdp.logging.CdpLogger
import com.salesforce.marketingcloud.cdp.storage.events.QueueEvent

internal interface QueueEventDao: SQLiteDAO {

    var insertTriggerListener: InsertTriggerListener?
    
    fun getAll(): List<QueueEvent>

    fun clearAllRequestIds(): Int

    fun clearWithRequestId(requestId: String): Int

    fun deleteFailed(minFailures: Int): Int

    fun trimTableIfNecessary(maxRows: Int)

    fun insert(queueEvent: QueueEvent): Long

    fun deleteById(eventIds: Array<String>): Int

    fun incrementFailedCount(ids: Array<String>)

    fun getConsent(): List<QueueEvent>

    fun insertOrUpdate(queueEvent: QueueEvent): Long

    // Trims the table to make room for the new row and inserts it within one transaction.
    override fun insert(values: ContentValues): Long =
        try {
            db?.beginTransaction()
            // Trimming to maxRows - 1 leaves room for exactly this row: with maxRows 100, the
            // table is cut to 99 rows, and the insert brings it back to 100.
            trimTableIfNecessary(maxRows - 1)
            super.insert(values)
                .also {
                    db?.setTransactionSuccessful()
                }
        } catch (ex: Exception) {
            CdpLogger.e("~!QueueEventDao") { "Failed to trim events.  Error: ${ex.message}" }
            // On any failure this returns 0 instead of a row id, and because
            // setTransactionSuccessful was not reached, endTransaction rolls back the trim as
            // well.
            0L
        } finally {
            db?.endTransaction()
        }
}
