/*
 * Gives any SQLiteDAO its table operations as extension functions bound to the DAO's tableName and
 * nullable db. The Impl functions call SQLiteDatabase directly, and implementations such as
 * QueueEventDaoImpl forward their interface methods to them. The WithDefaults functions route back
 * through the DAO's own delete, query and update, so any override of those still applies.
 */
package com.salesforce.marketingcloud.cdp.storage.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils

import com.salesforce.marketingcloud.cdp.events.Event

//
// Table operations shared by SQLiteDAO implementations. Without a database the write operations return -1.
//
internal fun SQLiteDAO.deleteImpl(whereClause: String?, whereArgs: Array<String>?): Int = db?.delete(tableName, whereClause, whereArgs) ?: -1
/**
 * Runs a non-distinct query; the caller owns the returned cursor and must close it, and without a
 * database the result is null.
 */
internal fun SQLiteDAO.queryImpl(projection: Array<String>?, whereClause: String?, whereArgs: Array<String>?, groupBy: String?, having: String?, orderBy: String?, limit: String?): Cursor? =
    db?.query(false, tableName, projection, whereClause, whereArgs, groupBy, having, orderBy, limit)
internal fun SQLiteDAO.insertImpl(values: ContentValues): Long = db?.insert(tableName, null, values) ?: -1L
internal fun SQLiteDAO.updateImpl(values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int = db?.update(tableName, values, whereClause, whereArgs) ?: -1

//
// Calls to the DAO's own operations with the omitted arguments left null
//
internal fun SQLiteDAO.deleteWithDefaults(whereClause: String?, whereArgs: Array<String>? = null): Int = delete(whereClause, whereArgs)

internal fun SQLiteDAO.queryWithDefaults(
    projection: Array<String>? = null,
    whereClause: String? = null,
    whereArgs: Array<String>? = null,
    groupBy: String? = null,
    having: String? = null,
    orderBy: String? = null,
    limit: String? = null
): Cursor? = query(
    projection,
    whereClause,
    whereArgs,
    groupBy,
    having,
    orderBy,
    limit
)

internal fun SQLiteDAO.updateWithDefaults(values: ContentValues, whereClause: String? = null, whereArgs: Array<String>? = null): Int = update(
    values,
    whereClause,
    whereArgs
)

/**
 * Keeps only rows whose priority equals the CONSENT category's and deletes all others; the
 * priority is written into the SQL text instead of being bound as an argument.
 */
internal fun SQLiteDAO.deleteAllExceptConsentImpl(): Int = deleteWithDefaults("priority != ${Event.Category.CONSENT.priority}")

internal fun SQLiteDAO.execSqlImpl(sql: String) {
    db?.execSQL(sql)
}

/**
 * Counts rows with DatabaseUtils.queryNumEntries; without a database the table reads as empty, so
 * size checks against limits see 0.
 */
internal fun SQLiteDAO.getCurrentRowsImpl(): Long = db?.let { DatabaseUtils.queryNumEntries(it, tableName) } ?: 0L
