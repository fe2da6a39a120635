/*
 * Runs a module as a process-wide singleton: configure builds one CdpSdk on a background thread,
 * and requestSdk hands it out or queues callers until it is ready. The constructor wires storage,
 * consent, location, session and event managers together and sends device identity attributes
 * through SFMCSdk. Shared static state (moduleState, instance, the queued requests) moves from
 * NONE to INITIALIZING to READY, back to NONE on failure, or to TENANT_DEPROVISIONED. The two
 * locks keep one initialization running at a time and keep handler delivery apart from new
 * requests.
 */
package com.salesforce.marketingcloud.cdp

import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.cdp.consent.ConsentManager
import com.salesforce.marketingcloud.cdp.events.Event
import com.salesforce.marketingcloud.cdp.events.EventManager
import com.salesforce.marketingcloud.cdp.http.CdpAuthenticator
import com.salesforce.marketingcloud.cdp.location.Coordinates
import com.salesforce.marketingcloud.cdp.location.LocationManager
import com.salesforce.marketingcloud.cdp.logging.CdpLogger
import com.salesforce.marketingcloud.cdp.session.SessionManager
import com.salesforce.marketingcloud.cdp.storage.CdpStorageManager
import com.salesforce.marketingcloud.cdp.storage.managers.QueueEventManager
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkComponents
import com.salesforce.marketingcloud.sfmcsdk.components.identity.ModuleIdentity
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogLevel
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogListener
import com.salesforce.marketingcloud.sfmcsdk.modules.ModuleIdentifier
import com.salesforce.marketingcloud.sfmcsdk.modules.cdp.CdpModuleInterface

import org.json.JSONObject

class CdpSdk private constructor(
    private val config: CdpConfig,
    val components: SFMCSdkComponents
): CdpModuleInterface(), CdpAuthenticator.CdpAuthenticatorListener {

    private var cdpStorageManager: CdpStorageManager
    private var locationManager: LocationManager
    private val consentManager: ConsentManager
    private val sessionManager: SessionManager
    private val eventManager: EventManager

    override var state: JSONObject

    init {
        try{
            cdpStorageManager = CdpStorageManager(components)
            // Consent is built first because the location, authenticator and event managers all
            // take it, and locationManager is registered as a listener so it hears later consent
            // changes.
            consentManager = ConsentManager(cdpStorageManager.consentPreferences)
            locationManager = LocationManager(cdpStorageManager.locationPreferences, consentManager)
            consentManager.addConsentListener(locationManager)
            val networkManager = components.createNetworkManager(
                CdpAuthenticator(config,
                    components.createNetworkManager(),
                    cdpStorageManager.authPreferences,
                    consentManager,
                    this))
            sessionManager = SessionManager(config.sessionTimeoutInSeconds,
                components.behaviorManager,
                cdpStorageManager.sessionPreferences)
            eventManager = EventManager(QueueEventManager(cdpStorageManager.queueEventDao, components.executors),
                consentManager,
                sessionManager,
                locationManager,
                networkManager,
                components.behaviorManager,
                components.eventManager,
                config)
            // Any exception in this block, including one from here, is logged and turned into an
            // IllegalStateException, which configure catches to report failure.
            trackDeviceIdentity()
        }catch (e: Exception) {
            CdpLogger.e(TAG) { "Failed to initialize: ${e.message}" }
            throw IllegalStateException()
        }
        // The constructor runs only from configure after moduleState is set to INITIALIZING, so
        // the moduleState entry stored here reads "INITIALIZING" as a fixed string.
        state = JSONObject().apply {
            put("name", ModuleIdentifier.CDP)
            put("config", config.state)
            put("moduleState", moduleState.name)
            put("consentManager", consentManager.state)
            put("sessionManager", sessionManager.getState())
            put("eventManager", eventManager.state)
            put("locationManager", locationManager.getState())
        }
    }
    /**
     * Order matters: session and event managers stop before the storage manager they read from is
     * torn down.
     */
    private fun tearDown() {
        sessionManager.tearDown()
        eventManager.tearDown()
        cdpStorageManager.tearDown()
    }

    override var consent: Consent
        get() {
            return consentManager.consent
        }
        set(value) {
            // PENDING is refused with a warning and the stored consent stays as it was.
            if (value == Consent.PENDING) {
                CdpLogger.w(TAG) { "Consent may not be set to $value." }
            } else {
                // setConsent runs only on a real change, so setting GRANTED twice in a row calls
                // it once.
                if (value != consentManager.consent) {
                    CdpLogger.d(TAG) { "Consent set to $value." }
                    consentManager.setConsent(value)
                } else{
                    CdpLogger.d(TAG) { "Consent already set to $value" }
                }
            }
        }

    override fun onTenantDeprovisioned() {
        // Storage is marked deprovisioned before staticTearDown, which reads that flag to choose
        // TENANT_DEPROVISIONED as the next moduleState.
        cdpStorageManager.deprovision()
        staticTearDown()
    }
    override fun setLocation(coordinates: Coordinates, duration: Long) {
        locationManager.saveLocationWithDuration(coordinates, duration)
    }

    override val moduleIdentity: ModuleIdentity
        get() = object: ModuleIdentity(config.moduleIdentifier, config.moduleApplicationId){
            override fun customPropertiesToJson(customProperties: Map<String, Any?>): JSONObject {
                // If the map cannot become JSON, an empty object is returned instead of letting
                // the exception escape.
                return try {
                    JSONObject(customProperties)
                } catch (e: Exception){
                    CdpLogger.e(TAG) { "Could not convert custom identity properties to json: ${e.message}" }
                    JSONObject()
                }
            }
        }

    private fun trackDeviceIdentity() {
        SFMCSdk.requestSdk{
            sfmcSdk ->

            CdpLogger.d(TAG){"Checking advertiser id."}
            Event.getAdvertisingId(config.context) { advertiserId ->
                CdpLogger.d(TAG){"advertiserId: $advertiserId"}

                try {
                    val sfmcSdkIdentity = sfmcSdk.identity
                    // Mutable so the advertiser id can be added only when one is available.
                    val attributes = mutableMapOf(
                        "registrationId" to sfmcSdkIdentity.registrationId,
                        "softwareApplicationId" to sfmcSdkIdentity.registrationId,
                        "softwareApplicationName" to config.appName,
                        "softwareApplicationVersion" to config.appVersionName,
                        "osName" to System.getProperty("os.name"),
                        "osVersion" to System.getProperty("os.version"),
                        "deviceType" to sfmcSdkIdentity.platform
                    )

                    // An all-zero id means no advertising id is available
                    if (advertiserId != Event.NO_ADVERTISING_ID) {
                        attributes["advertiserId"] = advertiserId
                    }

                    sfmcSdkIdentity.setProfileAttributes(attributes, ModuleIdentifier.CDP)
                } catch (e: Exception) {
                    CdpLogger.w(TAG) { "Failed to track device identity" }
                }
            }
        }
    }

    override fun track(event: Event) {
        eventManager.track(event)
    }

    companion object {
        private const val TAG = "~!CdpSdk"
        @Volatile
        private var moduleState: ModuleState = ModuleState.NONE
        private var instance: CdpSdk? = null
        /**
         * Pending requestSdk callers; every access synchronizes on this list itself.
         */
        internal val SDK_INSTANCE_REQUESTS = mutableListOf<WhenReadyHandler>()
        private val SDK_LOCK = Object()
        private val INIT_LOCK = Object()

        @JvmStatic
        @JvmOverloads
        fun configure(
            config: CdpConfig,
            components: SFMCSdkComponents,
            statusListener: ((InitializationStatus) -> Unit)? = null
        ) {
            // Set before anything else so log lines written during initialization already hide the
            // app id and endpoint.
            CdpLogger.redactedValues = listOf(config.appId, config.endpoint)

            synchronized(SDK_LOCK) {
                // A repeat call with an equal config while READY or INITIALIZING starts nothing;
                // its listener hears success only if READY, so a call made during INITIALIZING
                // gets no status callback.
                if ((instance != null && (moduleState == ModuleState.READY || moduleState == ModuleState.INITIALIZING)) && config == instance?.config) {
                    CdpLogger.d(TAG) { "SDK already initialized for config $config" }
                    if (moduleState == ModuleState.READY) {
                        statusListener?.invoke(CdpSdkInitializationStatus(initializationSucceeded = true))
                    }
                    return
                }
                // Set before the thread starts so that requestSdk calls made meanwhile fall into
                // the queue branch.
                moduleState = ModuleState.INITIALIZING
                CdpLogger.d(TAG) { "~~ CdpSdk Initialization Started ~~"}
                // configure returns at once; the build, delivery and status callback happen on
                // this thread.
                val initThread = Thread {
                    val originalName = Thread.currentThread().name
                    Thread.currentThread().name = "CdpSdk_Init"
                    // One initialization at a time, so each tears down the instance the one before it
                    // built.
                    synchronized(INIT_LOCK) {
                        try {
                            if (null != instance) {
                                staticTearDown()
                            }
                            instance = CdpSdk(config, components)
                            // Set before taking the request lock, so once delivery begins new
                            // requestSdk calls are served directly rather than queued.
                            moduleState = ModuleState.READY

                            synchronized(SDK_INSTANCE_REQUESTS) {
                                val iterator =
                                    SDK_INSTANCE_REQUESTS.iterator()
                                while (iterator.hasNext()) {
                                    val pending = iterator.next()
                                    // Each handler is guarded separately, so one throwing listener
                                    // does not stop delivery to the rest.
                                    try {
                                        instance?.let { pending.deliverSdk(it) }
                                    } catch (e: Exception) {
                                        CdpLogger.e(TAG, e) { "Failure during requestSdk() delivery for $pending." }
                                    }
                                }
                                SDK_INSTANCE_REQUESTS.clear()
                                notifyInitializationStatusListener(statusListener, true)
                            }
                        } catch (e: IllegalStateException) {
                            // After a failed build, instance is already null (any earlier one was
                            // torn down above), so this only resets moduleState to NONE.
                            staticTearDown()
                            synchronized(SDK_INSTANCE_REQUESTS) { SDK_INSTANCE_REQUESTS.clear() }
                            notifyInitializationStatusListener(statusListener, false)
                            CdpLogger.e(TAG, e) { "An error occurred during SDK initialization." }
                        } finally {
                            // Runs on success or failure so the thread keeps its earlier name.
                            Thread.currentThread().name = originalName
                            CdpLogger.d(TAG) {"~~ CdpSdk Initialization Complete ~~"}
                        }
                    }
                }
                initThread.start()
                SDK_LOCK.notifyAll()
            }
        }

        /**
         * Listener exceptions are logged, never passed back to the init thread.
         */
        private fun notifyInitializationStatusListener(statusListener: ((InitializationStatus) -> Unit)?, success: Boolean) {
            try {
                statusListener?.invoke(CdpSdkInitializationStatus(initializationSucceeded = success))
            } catch (e: Exception) {
                CdpLogger.e(TAG, e) { "Failed to delivery initialization state to listener $statusListener." }
            }
        }

        @JvmStatic
        fun logLevel(logLevel: LogLevel, listener: LogListener?) {
            CdpLogger.logLevel = logLevel
            CdpLogger.listener = listener
        }

        @JvmStatic
        fun requestSdk(listener: CdpReadyListener) {
            val whenReadyHandler = WhenReadyHandler(listener)
            synchronized(SDK_INSTANCE_REQUESTS) {
                // READY delivers on the caller's thread; NONE and INITIALIZING queue the handler
                // until a later successful configure.
                when(moduleState) {
                    ModuleState.READY -> try {
                        instance?.let { whenReadyHandler.deliverSdk(it) }
                    } catch (e: Exception) {
                        CdpLogger.e(TAG, e) { "Failure during requestSdk() delivery for $whenReadyHandler." }
                    }

                    ModuleState.TENANT_DEPROVISIONED -> CdpLogger.e(TAG) { "Call to requestSdk ignored. App Id has been deprovisioned" }
                    else -> SDK_INSTANCE_REQUESTS.add(whenReadyHandler)
                }
            }
        }

        /**
         * Called from the init thread while it holds INIT_LOCK, and from onTenantDeprovisioned.
         */
        internal fun staticTearDown() {
            var isDeprovisioned = false
            instance?.apply {
                isDeprovisioned = cdpStorageManager.isTenantDeprovisioned()
                tearDown()
                // Requests queued for a new initialization stay; a deprovisioned module serves none.
                if (isDeprovisioned) synchronized(SDK_INSTANCE_REQUESTS) { SDK_INSTANCE_REQUESTS.clear() }
            }
            instance = null
            // Without a deprovisioned flag the module returns to NONE, so a later configure can
            // build a new instance.
            moduleState = if(isDeprovisioned) ModuleState.TENANT_DEPROVISIONED else ModuleState.NONE
        }

        @JvmStatic
        fun unregisterWhenReadyListener(listener: CdpReadyListener?) {
            // A null listener is ignored.
            listener ?: return
            synchronized(SDK_INSTANCE_REQUESTS) {
                // Removes every queued handler wrapping an equal listener, so a listener queued
                // twice is fully unregistered.
                SDK_INSTANCE_REQUESTS.removeAll { it.listener == listener }
            }
        }

    }
}
