/*
 * Tests consent and location. Opt-in creates a device id and queues a consentLog row, while
 * opt-out clears queued events and the stored location but keeps that id. Consent survives a
 * restart, and a location rides on later events until it expires or is refused.
 */
package com.salesforce.marketingcloud.cdp

import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.cdp.events.EngagementEvent
import com.salesforce.marketingcloud.cdp.location.Coordinates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentLocationTest {

    @Test
    fun consentIsKeptAcrossRestartsAndOptOutClearsTheQueueAndLocation() = CdpTestHost().start().use { host ->
        val prefs = host.components.storageManager.getSecurePrefs("consent")
        assertNull(prefs.getString("deviceId", null))
        host.sdk.consent = Consent.OPT_IN
        val deviceId = prefs.getString("deviceId", null)
        assertNotNull(deviceId)
        host.sdk.setLocation(Coordinates(48.1, 11.5), 60)
        host.sdk.track(EngagementEvent.create("tap")!!)
        // Opting in queued a consentLog row ahead of the tap.
        assertEquals(listOf("consentLog", "tap"), host.types())

        host.sdk.consent = Consent.OPT_OUT
        // Pending is refused after an opt-out, so consent stays OPT_OUT, as the restart below
        // confirms.
        host.sdk.consent = Consent.PENDING
        val rows = host.rows()
        assertEquals(listOf("consentLog"), rows.map { it.getString("eventType") })
        // One row is left: the opt-in consentLog and the tap are gone, and the consent row now has
        // status opt_out.
        assertEquals("opt_out", rows[0].getString("status"))
        assertNull(host.components.storageManager.getSecurePrefs("location").getString("location", null))
        assertEquals(deviceId, prefs.getString("deviceId", null))

        CdpSdk.staticTearDown()
        host.start()
        assertEquals(Consent.OPT_OUT, host.sdk.consent)
        host.sdk.consent = Consent.OPT_IN
        assertEquals(deviceId, prefs.getString("deviceId", null))
    }

    @Test
    fun locationIsAddedToLaterEventsUntilItExpires() = CdpTestHost().start().use { host ->
        host.sdk.consent = Consent.OPT_IN
        host.sdk.setLocation(Coordinates(48.1, 11.5), 1)
        host.sdk.track(EngagementEvent.create("near")!!)
        // 1100 ms outlasts the 1-second lifetime given above.
        Thread.sleep(1100)
        host.sdk.track(EngagementEvent.create("later")!!)
        val (near, later) = host.rows().drop(1)
        assertEquals(48.1, near.getDouble("latitude"), 0.0)
        assertEquals(11.5, near.getDouble("longitude"), 0.0)
        assertEquals(false, later.has("latitude"))
    }

    @Test
    fun locationIsRefusedOutOfRangeAndUnderOptOut() = CdpTestHost().start().use { host ->
        host.sdk.consent = Consent.OPT_IN
        // (90, -180) sits on the range bounds and is kept, while latitude 90.5 and longitude 180.5
        // are refused. The refused call also drops the earlier valid location, since the second
        // tap has none though its 60 s had not run out.
        for (coordinates in listOf(Coordinates(90.0, -180.0), Coordinates(90.5, 0.0), Coordinates(1.0, 180.5))) {
            host.sdk.setLocation(coordinates, 60)
            host.sdk.track(EngagementEvent.create("tap")!!)
        }
        assertEquals(listOf(true, false, false), host.rows().drop(1).map { it.has("latitude") })

        host.sdk.consent = Consent.OPT_OUT
        host.sdk.setLocation(Coordinates(1.0, 2.0), 60)
        assertNull(host.components.storageManager.getSecurePrefs("location").getString("location", null))
    }
}
