/*
 * Serves as a base for SQLite tables that can check their own schema and rebuild themselves when
 * it doesn't match. Subclasses supply the name, log tag, create SQL and expected columns. validate
 * runs isValid, then drop, create and isValid again, and returns false if the rebuild throws.
 */
package com.salesforce.marketingcloud.cdp.storage.db

import android.database.sqlite.SQLiteDatabase

import com.salesforce.marketingcloud.cdp.logging.CdpLogger

internal abstract class Table {
    abstract val name: String
    abstract val tag: String
    abstract val createStatements: String
    abstract val allColumns: List<String>
    fun isValid(db: SQLiteDatabase): Boolean = try {
        // Compiling without running checks that the table and every listed column exist, without
        // reading any rows.
        db.compileStatement("SELECT ${allColumns.joinToString()} from $name").close()
        true
    } catch (e: Exception) {
        CdpLogger.w(tag) { "$name is invalid" }
        false
    }

    fun create(db: SQLiteDatabase) {
        CdpLogger.d(tag) { "Creating table: $name" }
        db.execSQL(createStatements)
    }

    internal fun drop(db: SQLiteDatabase) {
        CdpLogger.e(tag) { "Dropping invalid table: $name" }
        db.execSQL("DROP TABLE IF EXISTS $name")
    }

    fun validate(db: SQLiteDatabase): Boolean {
        var isValid = isValid(db)
        if (!isValid) {
            try {
                drop(db)
                create(db)
                isValid = isValid(db)
            } catch (e: Exception) {
                CdpLogger.e(tag) { "Unable to recover $name" }
            }
        }
        return isValid
    }
}
