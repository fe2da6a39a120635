/*
 * Stores analytics events in a local queue through QueueEventDao, handing each DAO read, write and
 * delete to the diskIO executor so the caller does not wait. Reads report back through
 * QueueEventListener rather than a return value. At construction the manager registers itself as
 * the DAO's insert trigger listener and passes threshold notices on to its own optional
 * insertTriggerListener.
 */
package com.salesforce.marketingcloud.cdp.storage.managers

import com.salesforce.marketingcloud.cdp.events.ConsentEvent
import com.salesforce.marketingcloud.cdp.events.Event
import com.salesforce.marketingcloud.cdp.location.Coordinates
import com.salesforce.marketingcloud.cdp.logging.CdpLogger
import com.salesforce.marketingcloud.cdp.storage.dao.InsertTriggerListener
import com.salesforce.marketingcloud.cdp.storage.dao.QueueEventDao
import com.salesforce.marketingcloud.cdp.storage.events.QueueEvent
import com.salesforce.marketingcloud.sfmcsdk.components.utils.SdkExecutors
import com.salesforce.marketingcloud.sfmcsdk.components.utils.namedRunnable

internal class QueueEventManager(
    internal val queueEventDao: QueueEventDao,
    private val executors: SdkExecutors
) : InsertTriggerListener {

    interface QueueEventListener {
        fun onGetFinished(queueEvents: List<QueueEvent>)
    }

    companion object {
        const val TAG = "~!QueueEventManager"
    }

    init {
        // Registering in init means threshold notices reach this manager from construction; until
        // insertTriggerListener is set they are dropped by the safe call below.
        queueEventDao.insertTriggerListener = this
    }

    var insertTriggerListener: InsertTriggerListener? = null

    fun deleteAllExceptConsent() {
        executors.diskIO.namedRunnable("delete_all") {
            queueEventDao.deleteAllExceptConsent()
        }
    }

    fun deleteById(ids: Array<String>) {
        executors.diskIO.namedRunnable("delete_by_id") {
            val rows = queueEventDao.deleteById(ids)
            CdpLogger.d(TAG) { "Deleted $rows rows." }
        }
    }

    /**
     * The listener is called on the diskIO thread that ran the query, not on the caller's thread.
     */
    fun getAll(listener: QueueEventListener) {
        executors.diskIO.namedRunnable("get_all_queue_events") {
            listener.onGetFinished(queueEventDao.getAll())
        }
    }

    fun getConsent(listener: QueueEventListener) {
        executors.diskIO.namedRunnable("get_all_queue_events") {
            listener.onGetFinished(queueEventDao.getConsent())
        }
    }

    /**
     * The task is named "increment_consent" even though it increments failed counts for the given
     * ids.
     */
    fun incrementFailedCount(ids: Array<String>) {
        executors.diskIO.namedRunnable("increment_consent") {
            queueEventDao.incrementFailedCount(ids)
        }
    }

    override fun onInsertTriggerThresholdReached() {
        insertTriggerListener?.onInsertTriggerThresholdReached()
    }

    fun sendEventToQueue(event: Event?, sessionId: String, coordinates: Coordinates?) {
        // A null event is logged and dropped, so nothing is queued and no disk task is scheduled.
        if (event == null) {
            CdpLogger.w(TAG) { "Can't send a null event to the queue." }
            return
        }
        // This path calls execute directly instead of wrapping the work in namedRunnable.
        executors.diskIO.execute {
            QueueEvent.createFromEvent(event, sessionId, coordinates).let { queueEvent ->
                queueEventDao.insert(queueEvent)
                CdpLogger.d(TAG) { "$queueEvent inserted." }
            }
        }
    }

    fun updateConsent(consentEvent: ConsentEvent, sessionId: String, coordinates: Coordinates?) {
        executors.diskIO.namedRunnable("update_consent") {
            QueueEvent.createFromEvent(consentEvent, sessionId, coordinates).let { queueEvent ->
                queueEventDao.insertOrUpdate(queueEvent)
            }
        }
    }
}
