/*
 * Sets up one CDP module as a host app would, against a fresh local CollectionServer that accepts
 * only APP_ID. Tests either call start or configure CdpSdk themselves with config and components.
 * They then drive the module through behave and read the decrypted queue through rows or types,
 * and both of those first wait in idle. close stops only the server; the module stays in CdpSdk's
 * static state.
 */
package com.salesforce.marketingcloud.cdp

import android.database.sqlite.SQLiteDatabase
import collectionserver.CollectionServer
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkComponents
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.Behavior
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** Does the host's part as the example does: components, the collection server, configure. */
internal class CdpTestHost(
    appId: String = APP_ID,
    trackScreens: Boolean = true,
    trackLifecycle: Boolean = true,
    sessionTimeoutInSeconds: Long = 1800,
    endpoint: String? = null,
) : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    val server = CollectionServer(setOf(APP_ID))
    val components = SFMCSdkComponents(app)
    val config = CdpConfig(app, appId, endpoint ?: server.endpoint, trackScreens, trackLifecycle, sessionTimeoutInSeconds)
    lateinit var sdk: CdpSdk

    fun start(): CdpTestHost {
        val ready = CountDownLatch(1)
        CdpSdk.configure(config, components) { ready.countDown() }
        // check throws IllegalStateException if readiness does not come within 20 seconds.
        check(ready.await(20, TimeUnit.SECONDS))
        CdpSdk.requestSdk { sdk = it }
        return this
    }

    /** Waits until the disk and network work queued so far, and what it queued, is done. */
    fun idle() = repeat(4) {
        // Four rounds cover chains where disk work queues network work and back again; a longer
        // chain would not be waited for.
        components.executors.diskIO.submit {}.get()
        components.executors.network.submit {}.get()
    }

    fun behave(behavior: Behavior) {
        components.behaviorManager.onBehavior(behavior)
        idle()
    }

    /** The queued rows: each decrypted payload, with its row's category and failed attempts. */
    fun rows(): List<JSONObject> {
        idle()
        val db = SQLiteDatabase.openDatabase(app.getDatabasePath("storage.db").path, null, SQLiteDatabase.OPEN_READONLY)
        return db.use {
            // ORDER BY created_date returns rows oldest first, and the indexes 0, 1 and 2 follow
            // the SELECT column order.
            it.rawQuery("SELECT category, failed_attempts, enc_payload FROM events ORDER BY created_date", null).use { c ->
                generateSequence { if (c.moveToNext()) c else null }.map { row ->
                    JSONObject(components.encryptionManager.decrypt(row.getString(2))!!)
                        .put("rowCategory", row.getString(0))
                        .put("failedAttempts", row.getInt(1))
                }.toList()
            }
        }
    }

    fun types() = rows().map { it.getString("eventType") }

    override fun close() = server.close()

    companion object {
        const val APP_ID = "app-source-1"
    }
}
