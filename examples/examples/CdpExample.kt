/*
 * Runs the CDP module end to end under Robolectric, first as the host and then as the app, and
 * prints what the local collection server stored. The host builds its components and configures
 * the module against the server's endpoint, and a latch holds the test until configuration reports
 * back, because requestSdk is used only after that. The app then sets consent and a location and
 * tracks two engagement events. The host publishes an order and an identity and reports a screen
 * and foreground and background behaviors. Queued work runs on the components' diskIO and network
 * executors, so both are drained before the stored events and the module state are read.
 */
package examples

import collectionserver.CollectionServer
import com.salesforce.marketingcloud.cdp.CdpConfig
import com.salesforce.marketingcloud.cdp.CdpSdk
import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.cdp.events.EngagementEvent
import com.salesforce.marketingcloud.cdp.location.Coordinates
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkComponents
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.Behavior
import com.salesforce.marketingcloud.sfmcsdk.components.events.Event
import com.salesforce.marketingcloud.sfmcsdk.components.events.LineItem
import com.salesforce.marketingcloud.sfmcsdk.components.events.Order
import com.salesforce.marketingcloud.sfmcsdk.components.events.OrderEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's and the app's part for the CDP module, against the stand-in collection server. */
@RunWith(RobolectricTestRunner::class)
class CdpExample {
    @Test
    fun run() = CollectionServer(setOf("my-app-source")).use { server ->
        // Host: its components over the application, then configure with the endpoint on the server.
        val components = SFMCSdkComponents(RuntimeEnvironment.getApplication())
        val config = CdpConfig(RuntimeEnvironment.getApplication(), "my-app-source", server.endpoint,
            trackScreens = true, trackLifecycle = true)
        val ready = CountDownLatch(1)
        // The callback counts the latch down on success and on failure alike, so the wait below
        // ends either way.
        CdpSdk.configure(config, components) { println("initialization succeeded: ${it.initializationSucceeded}"); ready.countDown() }
        // The result of await is ignored, so after 20 seconds the test goes on even if the
        // callback never ran.
        ready.await(20, TimeUnit.SECONDS)
        // Each submit-and-get returns only after its executor has run the empty task, so
        // everything queued on it earlier has run first; four alternating rounds give work passed
        // between diskIO and network time to finish.
        val done = { repeat(4) { components.executors.diskIO.submit {}.get(); components.executors.network.submit {}.get() } }

        // App: consent, location and its own events.
        CdpSdk.requestSdk { sdk ->
            sdk.consent = Consent.OPT_IN
            sdk.setLocation(Coordinates(52.52, 13.40), 3600)
            // create may return null; the !! makes that fail here instead of tracking nothing.
            sdk.track(EngagementEvent.create("productViewed", mapOf("sku" to "sku-1"))!!)
            // The attributes hold a nested map, not only flat values.
            sdk.track(EngagementEvent.create("addedToWishlist", mapOf("sku" to "sku-1", "list" to mapOf("name" to "gifts")))!!)
        }
        // Host: an order, the user's identity, a screen, then foreground and background.
        components.eventManager.publish(OrderEvent("purchase", Order("order-7", listOf(LineItem("product", "sku-1", 1, 25.0, "EUR")), 25.0, "EUR")))
        val attributes = JSONObject().put("email", "ann@example.com").put("firstName", "Ann")
        // The identity attributes sit under moduleIdentities, then cdp, then customProperties,
        // then attributes.
        components.eventManager.publish(Event("identity", mapOf("moduleIdentities" to JSONObject().put("cdp",
            JSONObject().put("customProperties", JSONObject().put("attributes", attributes)))), Event.Category.IDENTITY))
        components.behaviorManager.onBehavior(Behavior.ScreenEntry("checkout"))
        components.behaviorManager.onBehavior(Behavior.AppForegrounded())
        // Drains after foreground so its events are stored before the background behavior is sent.
        done()
        components.behaviorManager.onBehavior(Behavior.AppBackgrounded())
        done()

        // Only events that reached the server are counted, after both drains.
        println("The collection server stored ${server.events.size} events:")
        server.events.forEach {
            // optString and opt print an empty behaviorType and null coordinates for events
            // without them, while getString fails on a missing eventType, category, deviceId or
            // sessionId.
            println("  ${it.getString("eventType")} ${it.optString("behaviorType")} category=${it.getString("category")} " +
                "deviceId=${it.getString("deviceId")} sessionId=${it.getString("sessionId")} " +
                "lat=${it.opt("latitude")} lon=${it.opt("longitude")}")
        }
        // state.toString(2) prints the module state as JSON indented by two spaces.
        CdpSdk.requestSdk { println("module state: ${it.state.toString(2)}") }
    }
}
