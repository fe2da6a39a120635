/*
 * Robolectric tests of the CDP module as a whole, each built on a CdpTestHost that owns a local
 * collection server and is closed by use. They cover readiness through configure and requestSdk,
 * repeat and back-to-back reconfiguration, deprovisioning when the server rejects the app source,
 * the module's state and identity JSON, log routing by level, and the device attributes given to
 * SFMCSdk. CdpSdk keeps its module in static state across tests, so a test that calls configure
 * itself first clears that state with staticTearDown, while the others configure through the
 * host's start.
 */
package com.salesforce.marketingcloud.cdp

import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.cdp.events.EngagementEvent
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.Behavior
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogLevel
import com.salesforce.marketingcloud.sfmcsdk.modules.ModuleIdentifier
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CdpSdkTest {

    @Test
    fun configureMakesTheModuleReadyAndDeliversQueuedRequests() = CdpTestHost().use { host ->
        // Starts with no module, as the host's first configure does.
        CdpSdk.staticTearDown()
        val statuses = mutableListOf<Boolean>()
        // Counts two deliveries: the configure callback and the first requestSdk listener, both
        // expected once the module is ready.
        val delivered = CountDownLatch(2)
        // Registered and then unregistered before readiness; if it ran anyway, its AssertionError
        // would fail the test.
        val removed = CdpReadyListener { throw AssertionError("unregistered listener was called") }
        CdpSdk.configure(host.config, host.components) { statuses.add(it.initializationSucceeded); delivered.countDown() }
        CdpSdk.requestSdk { delivered.countDown() }
        CdpSdk.requestSdk(removed)
        CdpSdk.unregisterWhenReadyListener(removed)
        // await returns false after 20 seconds instead of hanging, so a lost delivery fails here.
        assertTrue(delivered.await(20, TimeUnit.SECONDS))
        var first: CdpSdk? = null
        // Nothing waits after this call: once the module is ready, the listener must have run by
        // the time first is checked below.
        CdpSdk.requestSdk { first = it }

        // A repeat call with an equal config keeps the instance and reports success at once.
        CdpSdk.configure(host.config.copy(), host.components) { statuses.add(it.initializationSucceeded) }
        var second: CdpSdk? = null
        CdpSdk.requestSdk { second = it }
        // Both initializationSucceeded values are true, and the second is already recorded even
        // though nothing waited for it.
        assertEquals(listOf(true, true), statuses)
        assertNotNull(first)
        // Reference identity, not equality: an equal config must keep the same module object.
        assertTrue(first === second)

        // Two reconfigures in a row, holding the old module's teardown (it unregisters from the
        // behavior manager): a request queued meanwhile is delivered, and one module is left.
        val reconfigured = CountDownLatch(2)
        var queued: CdpSdk? = null
        // The block keeps the monitor through both configure calls, the queued request and the
        // sleep, so all of them happen before the held teardown can go on.
        synchronized(host.components.behaviorManager) {
            // A changed sessionTimeoutInSeconds makes the config unequal, so unlike the copy above
            // this forces a real reconfigure, and the one at 120 replaces it again at once.
            CdpSdk.configure(host.config.copy(sessionTimeoutInSeconds = 60), host.components) { reconfigured.countDown() }
            CdpSdk.requestSdk { queued = it }
            CdpSdk.configure(host.config.copy(sessionTimeoutInSeconds = 120), host.components) { reconfigured.countDown() }
            // Gives background work 200 ms to reach the blocked teardown before the monitor is
            // released.
            Thread.sleep(200)
        }
        assertTrue(reconfigured.await(20, TimeUnit.SECONDS))
        // The request queued between the two reconfigures was delivered rather than lost with the
        // replaced module.
        assertNotNull(queued)
        host.behave(Behavior.ScreenEntry("home"))
        // Exactly one ScreenView row: a count of two would mean a replaced module still listens to
        // behaviors.
        assertEquals(1, host.rows().count { it.getString("behaviorType") == "ScreenView" })
    }

    /**
     * The host's server accepts only APP_ID, so authenticating as unknown-app is answered with 401
     * APP_SOURCE_UNKNOWN.
     */
    @Test
    fun unknownAppSourceDeprovisionsTheModule() = CdpTestHost(appId = "unknown-app").start().use { host ->
        host.sdk.consent = Consent.OPT_IN
        host.sdk.track(EngagementEvent.create("tap")!!)
        // Foregrounding starts an upload, which needs authentication and so meets the rejection.
        host.behave(Behavior.AppForegrounded())

        // The queued consentLog and tap rows are gone and the server stored nothing: the rejected
        // rows were dropped, not kept for later.
        assertTrue(host.rows().isEmpty())
        assertTrue(host.server.events.isEmpty())
        var later: CdpSdk? = null
        CdpSdk.requestSdk { later = it }
        // No module is delivered after deprovisioning, at least not before requestSdk returns.
        assertEquals(null, later)
        val prefs = host.components.storageManager.getSecurePrefs("provisioning")
        assertTrue(prefs.getBoolean("KEY_TENANT_DEPROVISIONED", false))
        // getString falls back to PENDING, so this passes whether the consent entry was reset to
        // PENDING or removed; the earlier opt-in is not kept.
        assertEquals(Consent.PENDING.name, host.components.storageManager.getSecurePrefs("consent").getString("consent", Consent.PENDING.name))
    }

    @Test
    fun stateAndModuleIdentityDescribeTheModule() = CdpTestHost().start().use { host ->
        host.sdk.consent = Consent.OPT_IN
        val state = host.sdk.state
        assertEquals("CDP", state.getString("name"))
        assertEquals(CdpTestHost.APP_ID, state.getJSONObject("config").getString("appId"))
        assertTrue(state.getJSONObject("sessionManager").has("sessionId"))
        assertTrue(state.getJSONObject("eventManager").has("queueSize"))

        val identity = host.sdk.moduleIdentity
        identity.customProperties = mapOf("attributes" to mapOf("email" to "a@b.c"))
        val json = identity.toJson()
        assertEquals(CdpTestHost.APP_ID, json.getString("applicationId"))
        assertEquals("a@b.c", json.getJSONObject("customProperties").getJSONObject("attributes").getString("email"))
        @Suppress("UNCHECKED_CAST")
        identity.customProperties = mapOf<String?, Any?>(null to 1) as Map<String, Any?>
        assertEquals(0, identity.toJson().getJSONObject("customProperties").length())
    }

    @Test
    fun logLevelRoutesRedactedLogsToTheListener() = CdpTestHost().use { host ->
        val lines = mutableListOf<Pair<LogLevel, String>>()
        // The listener may be called from background threads, hence the lock on lines; of its four
        // arguments only the level and the message are kept.
        CdpSdk.logLevel(LogLevel.WARN) { level, _, message, _ -> synchronized(lines) { lines.add(level to message) } }
        try {
            host.start()
            // Setting consent to pending is refused and logged, as the message assertion below
            // expects.
            host.sdk.consent = Consent.PENDING
            host.sdk.setLocation(com.salesforce.marketingcloud.cdp.location.Coordinates(1.0, 2.0), 60)
            CdpSdk.configure(host.config, host.components)
        } finally {
            // Resetting to NONE with a null listener in finally keeps later tests from logging
            // into this list, even when a step above throws.
            CdpSdk.logLevel(LogLevel.NONE, null)
        }
        val logged = synchronized(lines) { lines.toList() }
        assertTrue(logged.any { it.second == "Consent may not be set to pending." })
        // At WARN, no DEBUG line may reach the listener.
        assertFalse(logged.any { it.first == LogLevel.DEBUG })
        // No captured message may contain the app id or the server endpoint: both are redacted.
        assertFalse(logged.any { CdpTestHost.APP_ID in it.second || host.server.endpoint in it.second })
    }

    @Test
    fun deviceIdentityGoesToTheHostSdk() = CdpTestHost().start().use { _ ->
        var attributes: Map<String, String?>? = null
        // Profile attributes reach SFMCSdk asynchronously, so this polls up to 100 times and
        // sleeps 50 ms only while nothing has arrived, which makes about 5 seconds at most.
        repeat(100) {
            SFMCSdk.requestSdk { attributes = it.identity.profileAttributes[ModuleIdentifier.CDP] }
            if (attributes == null) Thread.sleep(50)
        }
        var registrationId: String? = null
        SFMCSdk.requestSdk { registrationId = it.identity.registrationId }
        // The CDP attributes carry the same registrationId as SFMCSdk's identity, deviceType
        // Android, and no advertiserId key at all.
        assertEquals(registrationId, attributes!!["registrationId"])
        assertEquals("Android", attributes!!["deviceType"])
        assertFalse(attributes!!.containsKey("advertiserId"))
    }
}
