/*
 * Small SQLite helpers: one opens a cursor over every row of a named table, and the other reads a
 * column by name, choosing the typed cursor getter from the reified type argument.
 */
package com.salesforce.marketingcloud.cdp.storage

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

internal fun cursorForTable(db: SQLiteDatabase, tableName: String): Cursor =
    db.rawQuery("SELECT * FROM $tableName", null)

internal inline fun <reified T> Cursor.get(columnName: String): T? {
    val index = getColumnIndex(columnName)
    @Suppress("UNCHECKED_CAST")
    return when (T::class) {
        Int::class -> getInt(index)
        Long::class -> getLong(index)
        Short::class -> getShort(index)
        Float::class -> getFloat(index)
        Double::class -> getDouble(index)
        // Only these six types are handled; any other type argument throws
        // UnsupportedOperationException.
        String::class -> getString(index)
        else -> throw UnsupportedOperationException("Unsupported type")
    } as T?
}
