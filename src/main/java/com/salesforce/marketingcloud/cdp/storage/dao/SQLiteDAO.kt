/*
 * Contract for data access to one table. db is the open database or null, tableName names the
 * table and maxRows is its row bound. The methods follow SQLiteDatabase's insert, delete, query
 * and update, and insert has a default body that calls insertImpl.
 */
package com.salesforce.marketingcloud.cdp.storage.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** Operations on one table; the shared bodies are in SQLiteDaoHelpers. */
internal interface SQLiteDAO {
    var db: SQLiteDatabase?
    val tableName: String
    val maxRows: Int

    /**
     * Has a default body, so implementers need not write insert.
     */
    fun insert(values: ContentValues): Long = insertImpl(values)

    fun delete(whereClause: String?, whereArgs: Array<String>? = null): Int

    fun query(
        projection: Array<String>?,
        whereClause: String?,
        whereArgs: Array<String>?,
        groupBy: String?,
        having: String?,
        orderBy: String?,
        limit: String?
    ): Cursor?

    fun update(values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int

    /**
     * Returns a Long, as a row count.
     */
    fun getCurrentRows(): Long

    fun execSql(sql: String)

    fun deleteAllExceptConsent(): Int
}

/** Told each time the queue reaches another multiple of the insert threshold. */
interface InsertTriggerListener {
    fun onInsertTriggerThresholdReached()
}
