package com.salesforce.marketingcloud.cdp.storage

import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import com.salesforce.marketingcloud.cdp.storage.dao.QueueEventDao
import com.salesforce.marketingcloud.cdp.storage.dao.QueueEventDaoImpl
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkComponents
import com.salesforce.marketingcloud.sfmcsdk.components.storage.StorageManager

/**
 * Storage Manager is the central controller for persistent storage operations like reading/writing
 * to shared preferences and the database.
 *
 * @param components The core components of the CDP SDK.
 */
internal class CdpStorageManager(private val components: SFMCSdkComponents) {

    internal val cdpSQLiteOpenHelper = CdpSQLiteOpenHelper(DB_NAME, components)
    /**
     * The handle is opened once, when the manager is built, and the DAO reuses it.
     */
    private val writeableDatabase = cdpSQLiteOpenHelper.writableDatabase
    private val storageManager: StorageManager = components.storageManager

    /**
     * Each preference store is opened on first use; the deprovision check in init opens
     * provisionPreferences during construction.
     */
    val consentPreferences: SharedPreferences by lazy { storageManager.getSecurePrefs("consent") }
    val sessionPreferences: SharedPreferences by lazy { storageManager.getSecurePrefs("session") }
    val locationPreferences: SharedPreferences by lazy { storageManager.getSecurePrefs("location") }
    val authPreferences: SharedPreferences by lazy { storageManager.getSecurePrefs("auth") }
    val provisionPreferences: SharedPreferences by lazy { storageManager.getSecurePrefs("provisioning") }

    val queueEventDao: QueueEventDao by lazy {
        QueueEventDaoImpl(
            writeableDatabase,
            components.encryptionManager
        )
    }

    /**
     * Principal constructor of the Storage Manager which ensure appID is still valid and
     * verifies that SQLite database access hasn't become corrupt.
     *
     * @throws IllegalStateException thrown if the appId has been deprovisioned.
     */
    init {
        // This check runs before database verification, so a deprovisioned tenant can never build
        // a storage manager. The flag stays set across restarts. Either failure closes the
        // database opened above.
        try {
            if (isTenantDeprovisioned()) {
                throw IllegalStateException("appId has been deprovisioned.")
            }
            cdpSQLiteOpenHelper.verifyDatabaseReady()
        } catch (e: Exception) {
            cdpSQLiteOpenHelper.close()
            throw e
        }
    }

    /**
     * Marks the tenant as deprovisioned, clears all prefs and deletes all queued events.
     */
    fun deprovision() {
        // The flag is written first with commit, which writes before returning, so a later failure
        // in this method still leaves the tenant blocked.
        provisionPreferences.edit().putBoolean(KEY_TENANT_DEPROVISIONED, true).commit()
        sessionPreferences.edit().clear().commit()
        consentPreferences.edit().clear().commit()
        locationPreferences.edit().clear().commit()
        authPreferences.edit().clear().commit()
        queueEventDao.delete(null)
    }

    /**
     * Returns true or false whether the tenant has been deprovisioned.
     * @return Boolean if tenant has been deprovisioned.
     */
    fun isTenantDeprovisioned() = provisionPreferences.getBoolean(KEY_TENANT_DEPROVISIONED, false)

    /**
     * This clears the database handle of the event dao.
     */
    fun tearDown() {
        // The DAO calls db with ?., so after this its transaction calls are skipped. The open
        // helper itself stays open.
        queueEventDao.db = null
    }

    companion object {
        private const val KEY_TENANT_DEPROVISIONED = "KEY_TENANT_DEPROVISIONED"

        /**
         * Database name.
         */
        internal const val DB_NAME = "storage.db"
    }
}
