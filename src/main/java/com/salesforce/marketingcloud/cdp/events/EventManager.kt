/*
 * Collects analytics events from app behaviors, from engagement and identity events published by
 * the SDK, and from direct track calls, gates them on consent and stores them through
 * QueueEventManager. Sending starts on foreground or background behaviors and when the queue
 * reports its insert threshold. sendEvents reads queued rows (all of them under opt-in, only
 * consent rows under opt-out) through an inner listener that builds one request and runs it
 * asynchronously with this object as callback. onResponse then deletes the sent rows or raises
 * their failure count, using the row ids carried in the request tag.
 */
package com.salesforce.marketingcloud.cdp.events

import com.salesforce.marketingcloud.cdp.CdpConfig
import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.cdp.consent.ConsentGatedComponent
import com.salesforce.marketingcloud.cdp.consent.ConsentManager
import com.salesforce.marketingcloud.cdp.http.CdpRequestHelper
import com.salesforce.marketingcloud.cdp.location.LocationManager
import com.salesforce.marketingcloud.cdp.logging.CdpLogger
import com.salesforce.marketingcloud.cdp.session.SessionManager
import com.salesforce.marketingcloud.cdp.storage.dao.InsertTriggerListener
import com.salesforce.marketingcloud.cdp.storage.events.QueueEvent
import com.salesforce.marketingcloud.cdp.storage.managers.QueueEventManager
import com.salesforce.marketingcloud.cdp.deserializeIds
import com.salesforce.marketingcloud.cdp.serializeAnalyticItemIds
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.Behavior
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.BehaviorListener
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.BehaviorManager
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.BehaviorType
import com.salesforce.marketingcloud.sfmcsdk.components.events.EventSubscriber
import com.salesforce.marketingcloud.sfmcsdk.components.http.Callback
import com.salesforce.marketingcloud.sfmcsdk.components.http.NetworkManager
import com.salesforce.marketingcloud.sfmcsdk.components.http.Request
import com.salesforce.marketingcloud.sfmcsdk.components.http.Response
import java.util.EnumSet
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

import com.salesforce.marketingcloud.sfmcsdk.components.events.Event as SdkEvent

/**
 * One instance serves as the queue's insert trigger, the consent listener, the behavior listener,
 * the SDK event subscriber and the HTTP callback, so every entry point shares the same managers
 * and trackedEvents map.
 */
internal class EventManager(private val queueEventManager: QueueEventManager,
                            private val consentManager: ConsentManager,
                            private val sessionManager: SessionManager,
                            private val locationManager: LocationManager,
                            private val networkManager: NetworkManager,
                            private val behaviorManager: BehaviorManager,
                            private val sfmcSdkEventManager: com.salesforce.marketingcloud.sfmcsdk.components.events.EventManager,
                            private val config: CdpConfig) : ConsentGatedComponent, BehaviorListener,
    Callback, InsertTriggerListener, EventSubscriber {

    /**
     * Registration runs at construction, so callbacks can arrive as soon as the object is built;
     * only the four behavior types listed here ever reach onBehavior.
     */
    init {
        queueEventManager.insertTriggerListener = this
        consentManager.addConsentListener(this)
        behaviorManager.registerForBehaviors(
            EnumSet.of(
                BehaviorType.APPLICATION_FOREGROUNDED,
                BehaviorType.APPLICATION_BACKGROUNDED,
                BehaviorType.SCREEN_ENTRY,
                BehaviorType.APP_VERSION_CHANGED
            ), this
        )

        sfmcSdkEventManager.subscribe(this)
    }

    // Last event tracked per event type, used to skip re-tracking unchanged events.
    private val trackedEvents = mutableMapOf<String, Event?>()

    companion object {
        const val TAG = "~!EventManager"
    }

    /**
     * Reports only the current number of queued rows, under the key queueSize.
     */
    val state: JSONObject
        get() = JSONObject().put("queueSize", queueEventManager.queueEventDao.getCurrentRows())

    /**
     * Maps the registered behavior types to an appEvents engagement event whose behaviorType
     * attribute names the case; for example, a ScreenEntry named Home gives behaviorType
     * ScreenView with screenName Home, and any other behavior gives null.
     */
    fun getEventFromBehavior(behavior: Behavior): Event? {
        val attributes = mutableMapOf<String, Any>().apply {
            behavior.appVersion?.let { put("appVersion", it) }
            behavior.appName?.let { put("appName", it) }
        }
        val type: String? = when (behavior) {
            is Behavior.AppVersionChanged -> {
                behavior.previousVersion?.let { attributes["previousAppVersion"] = it }
                "AppUpdate"
            }
            is Behavior.ScreenEntry -> {
                attributes["screenName"] = behavior.name
                "ScreenView"
            }
            is Behavior.AppForegrounded -> if (sessionManager.firstLaunch) "AppFirstLaunch" else "AppLaunch"
            is Behavior.AppBackgrounded -> "AppBackgrounded"
            else -> null
        }
        return type?.let {
            attributes["behaviorType"] = type
            EngagementEvent.create("appEvents", attributes, true)
        }
    }

    /**
     * Produces {"events":[...]} from the queued payloads; put adds deviceId into each payload
     * object itself before it is appended.
     */
    fun getEventRequestBody(queueEvents: List<QueueEvent>, deviceId: String): String {
        val eventArray = JSONArray()
        queueEvents.forEach { eventArray.put(it.payload.put("deviceId", deviceId)) }
        return JSONObject().put("events", eventArray).toString()
    }


    override fun onBehavior(behavior: Behavior) {
        // && binds tighter than ||, so trackScreens guards only screen entries and trackLifecycle
        // guards only foreground, background and version-change events; allowPending lets these be
        // queued while consent is still pending.
        if (config.trackScreens && behavior is Behavior.ScreenEntry || config.trackLifecycle &&
            (behavior is Behavior.AppForegrounded || behavior is Behavior.AppBackgrounded || behavior is Behavior.AppVersionChanged)
        ) {
            getEventFromBehavior(behavior)?.also { track(it, true) }
        }
        // Foreground and background trigger a send even when lifecycle tracking is off.
        if (behavior is Behavior.AppForegrounded || behavior is Behavior.AppBackgrounded) {
            sendEvents()
        }
    }

    override fun onConsentChanged(consent: Consent) {
        CdpLogger.d(TAG) { "onConsentChanged($consent)" }
        when (consent) {
            // Clearing everything but consent rows before storing the new consent event leaves
            // only consent records to be sent under opt-out.
            Consent.OPT_OUT -> {
                queueEventManager.deleteAllExceptConsent()
                queueEventManager.updateConsent(ConsentEvent(consent), sessionManager.sessionId, locationManager.getLocation())
            }
            Consent.OPT_IN -> queueEventManager.updateConsent(ConsentEvent(consent), sessionManager.sessionId, locationManager.getLocation())
            // PENDING stores nothing and only logs an error.
            Consent.PENDING -> CdpLogger.e(TAG) {
                "${Consent.PENDING.name} should not be used.  Please set Consent to either ${Consent.OPT_IN.name} or ${Consent.OPT_OUT.name}."
            }
        }
    }

    /**
     * Engagement events are always queued, identity events pass through trackIfChanged so
     * unchanged repeats are dropped, and other categories are ignored.
     */
    override fun onEventPublished(vararg events: SdkEvent) {
        for (event in events) {
            when (event.category) {
                SdkEvent.Category.ENGAGEMENT -> {
                    for (e in mapToEngagementEvents(event)) {
                        track(e, true)
                    }
                }

                SdkEvent.Category.IDENTITY -> {
                    for(e in mapToProfileEvents(event)) {
                        trackIfChanged(e, true)
                    }
                }

                else -> {}
            }
        }

    }

    override fun onInsertTriggerThresholdReached() {
        CdpLogger.d(TAG) { "Insert Threshold Reached." }
        sendEvents()
    }

    /**
     * The tag holds the serialized queue ids of the rows in this request; on success exactly those
     * rows are deleted.
     */
    override fun onResponse(request: Request, response: Response) {
        if (response.isSuccessful) {
            request.tag?.let { deserializeIds(it) }?.also {
                queueEventManager.deleteById(it)
            }
            CdpLogger.d(TAG) { "Send Events process completed successfully." }
        } else {
            CdpLogger.e(TAG) { "Failed with code ${response.code}, reason ${response.message}" }
            // Rate limited: keep the events queued without counting a failure.
            if (response.code == 429) return
            // Any other failure raises the failed count of the same rows and leaves them queued.
            request.tag?.let { deserializeIds(it) }?.also { queueEventManager.incrementFailedCount(it) }
        }
    }

    /**
     * Stops without a deviceId or when the network manager refuses EVENT_REQUEST_NAME; otherwise
     * the send continues asynchronously in EventManagerQueueEventListener.onGetFinished.
     */
    fun sendEvents() {
        CdpLogger.d(TAG) { "Send Events process started." }
        val deviceId = consentManager.deviceId
        if (deviceId == null) {
            CdpLogger.w(TAG) { "sendEvents() called, but deviceId was null. Request aborted." }
            return
        }

        if (networkManager.canMakeRequest(CdpRequestHelper.EVENT_REQUEST_NAME)) {
            when (consentManager.consent) {
                Consent.OPT_IN -> queueEventManager.getAll(EventManagerQueueEventListener(deviceId))
                Consent.OPT_OUT -> queueEventManager.getConsent(EventManagerQueueEventListener(deviceId))
                else -> {
                    CdpLogger.w(TAG) { "Events are currently blocked by consent: ${consentManager.consent.name}. Please ${Consent.OPT_IN.name} if you wish to send events." }
                }
            }
        }
    }

    fun tearDown() {
        behaviorManager.unregisterForAllBehaviors(this)
        sfmcSdkEventManager.unsubscribe(this)
    }

    fun track(event: Event?, allowPending: Boolean = false) {
        // Queues only under OPT_IN, or under PENDING when allowPending is true; for example,
        // OPT_OUT with allowPending true still only logs a warning.
        if (consentManager.consent != Consent.OPT_IN && !(allowPending && consentManager.consent == Consent.PENDING)) {
            CdpLogger.w(TAG) { "Can not track event $event because consent was ${consentManager.consent}." }
        } else {
            CdpLogger.d(TAG) {
                "${event?.category.toString().uppercase(Locale.ENGLISH)} event tracked."
            }
            queueEventManager.sendEventToQueue(event, sessionManager.sessionId, locationManager.getLocation())
        }
    }

    /**
     * A null event is ignored, and an event is skipped when one of the same type was tracked
     * before with equal attributes.
     */
    fun trackIfChanged(event: Event?, allowPending: Boolean = false) {
        event?.let {
            if (trackedEvents[it.eventType] != null && it.getAttributes() == trackedEvents[it.eventType]?.getAttributes()) {
                CdpLogger.d(TAG) { "${it.eventType} event with same attributes already tracked." }
            } else {
                // Here we are joining the attributes of the new event with the attributes of the existing event.
                // Essentially replacing the attributes of the older event if there is overlap between the two.
                if (it.eventType == "identity") {
                    // For example, stored attributes {a=1, b=2} and new {b=3, c=4} give {a=1, b=3,
                    // c=4}, which is stored as the identity event and tracked.
                    val existingAttrs = trackedEvents[it.eventType]?.getAttributes()
                    val newAttrs = it.getAttributes()
                    val map = mutableMapOf<String, Any>()
                    existingAttrs?.also {
                        map.putAll(it)
                    }
                    newAttrs?.also {
                        map.putAll(it)
                    }
                    val newEvent = ProfileEvent.create(it.eventType, map)
                    trackedEvents[it.eventType] = newEvent
                    track(newEvent, allowPending)
                } else {
                    // Non-identity types replace the stored event entirely, with no merging.
                    trackedEvents[it.eventType] = it
                    track(it, allowPending)
                }

            }
        }
    }

    /**
     * A new instance is built for each send to carry the deviceId; being inner, it reaches config,
     * networkManager and the outer object as the response callback.
     */
    inner class EventManagerQueueEventListener(private val deviceId: String) :
        QueueEventManager.QueueEventListener {

        override fun onGetFinished(queueEvents: List<QueueEvent>) {
            if (queueEvents.isNotEmpty()) {
                val request = CdpRequestHelper.generateEventRequest(
                    config,
                    getEventRequestBody(queueEvents, deviceId),
                    serializeAnalyticItemIds(queueEvents)
                )
                // The tag lets onResponse delete or mark exactly the rows that were sent.
                request.tag = serializeAnalyticItemIds(queueEvents)
                networkManager.executeAsync(
                    request,
                    this@EventManager
                )
            } else {
                CdpLogger.d(TAG) { "Event queue was empty. Request aborted." }
            }
        }
    }
}
