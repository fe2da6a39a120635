// Stand-in for the host SDK's storage parts (not served by any registry).
package com.salesforce.marketingcloud.sfmcsdk.components.storage

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteOpenHelper
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkComponents

class StorageManager(private val context: Context) {
    fun getSecurePrefs(name: String): SharedPreferences =
        context.getSharedPreferences("sfmcsdk_$name", Context.MODE_PRIVATE)
}

abstract class SFMCSdkSQLiteOpenHelper(databaseName: String, version: Int, components: SFMCSdkComponents) :
    SQLiteOpenHelper(components.context, databaseName, null, version)
