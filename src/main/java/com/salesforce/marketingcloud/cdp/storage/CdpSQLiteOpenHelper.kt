package com.salesforce.marketingcloud.cdp.storage

import android.database.sqlite.SQLiteDatabase
import com.salesforce.marketingcloud.cdp.exceptions.CorruptDatabaseException
import com.salesforce.marketingcloud.cdp.storage.db.EventTable
import com.salesforce.marketingcloud.cdp.storage.db.Table
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkComponents
import com.salesforce.marketingcloud.sfmcsdk.components.storage.SFMCSdkSQLiteOpenHelper
import java.util.Locale

/**
 * Open helper to manage database creation and version management in which to store the CDP's
 * queued events.
 *
 * @param databaseName The app-specific name of the database where the CDP stores its persisted state.
 *
 * @param components Passed on to the SFMCSdkSQLiteOpenHelper.
 *
 */
internal class CdpSQLiteOpenHelper(databaseName: String, components: SFMCSdkComponents) :
    SFMCSdkSQLiteOpenHelper(
        databaseName,
        DATABASE_VERSION,
        components
    ) {
    override fun onCreate(db: SQLiteDatabase) {
        // Every table in TABLES is created here, so a table added to that list is created on a new
        // database.
        TABLES.forEach { it.create(db) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Verify all the tables are created and accessible.
     *
     * @throws CorruptDatabaseException if any of the tables cannot be accessed.
     */
    fun verifyDatabaseReady() {
        // Stops at the first table that fails validation; the tables after it are not checked.
        TABLES.forEach {
            if (!it.validate(writableDatabase)) {
                throw CorruptDatabaseException(
                    String.format(
                        Locale.ENGLISH,
                        "%s table could not be initialized.",
                        it.name
                    )
                )
            }
        }
    }

    companion object {
        /**
         * This one list drives both creation and validation, so a table must be listed here to be
         * created and checked.
         */
        val TABLES = listOf<Table>(
            EventTable,
        )
        private const val DATABASE_VERSION = 1
    }
}
