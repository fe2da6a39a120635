/*
 * Tests how inputs become queued event rows. Track calls are gated by consent, and host order,
 * cart, catalog and custom events are mapped into CDP events with item rows and flattened
 * attribute names. Host identity events become profile events, with unchanged ones skipped, and
 * behaviors are tracked by the screen and lifecycle flags within timed sessions. After an opt-in
 * the first row is the consentLog row, hence drop(1).
 */
package com.salesforce.marketingcloud.cdp

import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.cdp.events.EngagementEvent
import com.salesforce.marketingcloud.cdp.events.ProfileEvent
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.Behavior
import com.salesforce.marketingcloud.sfmcsdk.components.events.CartEvent
import com.salesforce.marketingcloud.sfmcsdk.components.events.CatalogEvent
import com.salesforce.marketingcloud.sfmcsdk.components.events.CatalogObject
import com.salesforce.marketingcloud.sfmcsdk.components.events.Event
import com.salesforce.marketingcloud.sfmcsdk.components.events.LineItem
import com.salesforce.marketingcloud.sfmcsdk.components.events.Order
import com.salesforce.marketingcloud.sfmcsdk.components.events.OrderEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsTest {

    @Test
    fun trackQueuesOnlyUnderOptIn() = CdpTestHost().start().use { host ->
        host.sdk.track(EngagementEvent.create("whilePending")!!)
        host.sdk.consent = Consent.OPT_IN
        host.sdk.track(EngagementEvent.create("tap", mapOf("size" to 2, "gone" to null, "new" to true))!!)
        // Opting out removes the tap queued just before, leaving only the consent row.
        host.sdk.consent = Consent.OPT_OUT
        host.sdk.track(EngagementEvent.create("whileOptedOut")!!)

        val rows = host.rows()
        assertEquals(listOf("consentLog"), rows.map { it.getString("eventType") })
        host.sdk.consent = Consent.OPT_IN
        host.sdk.track(EngagementEvent.create("tap", mapOf("size" to 2, "gone" to null, "new" to true))!!)
        val tap = host.rows().last()
        assertEquals("Engagement", tap.getString("category"))
        assertEquals(2, tap.getInt("size"))
        // Values are mapped so that Int 2 stays 2, true becomes 1, and a key with a null value is
        // left out.
        assertEquals(1, tap.getInt("new"))
        assertEquals(false, tap.has("gone"))
        // The database row's category column says Consent while the payload's category field says
        // Engagement, so the two are kept apart.
        assertEquals("Consent", host.rows().first().getString("rowCategory"))
        assertEquals("Engagement", host.rows().first().getString("category"))
    }

    @Test
    fun blankEventTypesGiveNoEvent() {
        assertNull(EngagementEvent.create(" "))
        assertNull(ProfileEvent.create(""))
    }

    @Test
    fun hostEngagementEventsAreMapped() = CdpTestHost().start().use { host ->
        host.sdk.consent = Consent.OPT_IN
        val item = LineItem("product", "sku-1", 2, 9.5, "EUR", mapOf("color" to "red"))
        host.components.eventManager.publish(
            OrderEvent("purchase", Order("o-1", listOf(item), 19.0, "EUR", mapOf("coupon" to mapOf("code" to "X")))),
            CartEvent("addToCart", listOf(item)),
            CatalogEvent("view", CatalogObject("product", "sku-1", mapOf("size" to "M"), mapOf("bundle" to listOf("sku-2")))),
            Event("custom", mapOf("level" to 3, "extra" to mapOf("mode" to "hard"))),
        )
        val rows = host.rows().drop(1).associateBy { it.getString("eventType") }
        // Order and cart each add a parent row plus one item row per line item (one here), while
        // the catalog and custom events add one row each.
        assertEquals(setOf("order", "orderItem", "cart", "cartItem", "catalog", "custom"), rows.keys)
        assertEquals("o-1", rows.getValue("order").getString("orderId"))
        // Nested maps are flattened into camel-cased names: the order's coupon.code becomes
        // attributeCouponCode, while a custom event's extra.mode becomes extraMode without the
        // attribute prefix.
        assertEquals("X", rows.getValue("order").getString("attributeCouponCode"))
        // Item rows point back to their parent through orderEventId or cartEventId, which equals
        // the parent's eventId.
        assertEquals(rows.getValue("order").getString("eventId"), rows.getValue("orderItem").getString("orderEventId"))
        assertEquals("red", rows.getValue("orderItem").getString("attributeColor"))
        assertEquals(rows.getValue("cart").getString("eventId"), rows.getValue("cartItem").getString("cartEventId"))
        assertEquals("M", rows.getValue("catalog").getString("attributeSize"))
        assertEquals("view", rows.getValue("catalog").getString("interactionName"))
        assertEquals("hard", rows.getValue("custom").getString("extraMode"))
    }

    /**
     * Builds an IDENTITY-category host event in the shape read here: moduleIdentities with a push
     * profileId and cdp customProperties.attributes.
     */
    private fun identityEvent(attributes: JSONObject, profileId: String = "subscriber-1") = Event(
        "identity",
        mapOf(
            "moduleIdentities" to JSONObject()
                .put("push", JSONObject().put("profileId", profileId))
                .put("cdp", JSONObject().put("customProperties", JSONObject().put("attributes", attributes)))
        ),
        Event.Category.IDENTITY
    )

    @Test
    fun hostIdentityEventsBecomeProfileEventsAndUnchangedOnesAreSkipped() = CdpTestHost().start().use { host ->
        host.sdk.consent = Consent.OPT_IN
        val attributes = JSONObject().put("email", "a@b.c").put("phoneNumber", "123").put("firstName", "Ann")
            .put("isAnonymous", "true")
        host.components.eventManager.publish(identityEvent(attributes))
        // Publishing the same attributes twice adds no rows the second time, so only four rows
        // follow the consentLog.
        host.components.eventManager.publish(identityEvent(attributes))
        val first = host.rows().drop(1)
        assertEquals(listOf("partyIdentification", "contactPointEmail", "contactPointPhone", "identity"),
            first.map { it.getString("eventType") })
        assertEquals("Profile", first[0].getString("category"))
        assertEquals("subscriber-1", first[0].getString("userId"))
        assertEquals(1, first[3].getInt("isAnonymous"))

        host.components.eventManager.publish(identityEvent(JSONObject().put("email", "new@b.c")))
        val added = host.rows().drop(1 + first.size)
        // Only the email changed, so only contactPointEmail and identity rows are added, with no
        // party or phone rows.
        assertEquals(listOf("contactPointEmail", "identity"), added.map { it.getString("eventType") })
        val merged = added[1]
        assertEquals("new@b.c", merged.getString("email"))
        assertEquals("Ann", merged.getString("firstName"))
        // The identity row merges the new email with the stored firstName, while isAnonymous reads
        // 0 because the new attributes no longer carry it.
        assertEquals(0, merged.getInt("isAnonymous"))
    }

    @Test
    fun behaviorsAreTrackedPerFlagsWithinSessions() = CdpTestHost(trackScreens = false, sessionTimeoutInSeconds = 1).start().use { host ->
        host.behave(Behavior.ScreenEntry("home"))
        host.behave(Behavior.AppForegrounded())
        host.behave(Behavior.AppBackgrounded())
        host.behave(Behavior.AppForegrounded())
        host.behave(Behavior.AppVersionChanged("1.0", "2.0"))
        host.behave(Behavior.AppBackgrounded())
        // The app stays backgrounded longer than the 1-second timeout, so the next foreground
        // opens a new session and counts as an AppLaunch, not an AppFirstLaunch.
        Thread.sleep(1100)
        host.behave(Behavior.AppForegrounded())

        val rows = host.rows()
        assertEquals(listOf("AppFirstLaunch", "AppBackgrounded", "AppLaunch", "AppUpdate", "AppBackgrounded", "AppLaunch"),
            rows.map { it.getString("behaviorType") })
        assertEquals("1.0", rows[3].getString("previousAppVersion"))
        val sessions = rows.map { it.getString("sessionId") }
        assertEquals(1, sessions.take(5).toSet().size)
        assertNotEquals(sessions[4], sessions[5])

        CdpSdk.staticTearDown()
        // Same app, so the same storage.db. With lifecycle off and screens on, the ScreenEntry
        // adds one row and the foreground adds none, giving rows.size + 1.
        CdpTestHost(trackLifecycle = false).start().use { screens ->
            screens.behave(Behavior.ScreenEntry("home"))
            screens.behave(Behavior.AppForegrounded())
            assertEquals("home", screens.rows().last().getString("screenName"))
            assertEquals(rows.size + 1, screens.rows().size)
        }
    }
}
