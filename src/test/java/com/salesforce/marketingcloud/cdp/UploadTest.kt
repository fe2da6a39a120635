/*
 * Tests when queued rows leave for the collection server and what happens to them. It covers
 * uploads on foreground, on background and on every twentieth insert, and failure counting, where
 * rows are dropped at five failed attempts while 429 answers leave the count alone. It also covers
 * opt-out sending only the consent row, and the 200-row cap. FailingServer replaces
 * CollectionServer wherever a status must be chosen.
 */
package com.salesforce.marketingcloud.cdp

import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.cdp.events.EngagementEvent
import com.sun.net.httpserver.HttpServer
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.Behavior
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadTest {

    @Test
    fun foregroundBackgroundAndEveryTwentiethInsertUploadWithAToken() =
        CdpTestHost(trackLifecycle = false).start().use { host ->
            host.sdk.consent = Consent.OPT_IN
            host.sdk.track(EngagementEvent.create("tap")!!)
            host.behave(Behavior.AppForegrounded())
            val deviceId = host.components.storageManager.getSecurePrefs("consent").getString("deviceId", null)
            assertEquals(listOf("consentLog", "tap"), host.server.events.map { it.getString("eventType") })
            assertTrue(host.server.events.all { it.getString("deviceId") == deviceId })
            // Uploaded rows leave the queue.
            assertTrue(host.rows().isEmpty())

            host.sdk.track(EngagementEvent.create("beforeBackground")!!)
            host.behave(Behavior.AppBackgrounded())
            assertEquals(3, host.server.events.size)

            repeat(19) { host.sdk.track(EngagementEvent.create("bulk")!!) }
            host.idle()
            assertEquals(19, host.rows().size)
            host.sdk.track(EngagementEvent.create("twentieth")!!)
            host.idle()
            // The 19 queued inserts stayed put, and the twentieth uploaded all 20 at once: 3 + 20
            // = 23 stored, with the queue left empty.
            assertEquals(23, host.server.events.size)
            assertTrue(host.rows().isEmpty())
        }

    /** A collection server that issues any token and answers /events with [status]. */
    private class FailingServer : AutoCloseable {
        @Volatile var status = 500
        @Volatile var posts = 0
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Any request gets token t, and a length of 0 makes HttpServer send the body chunked.
            createContext("/authentication") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write("{\"token\":\"t\"}".toByteArray()) } }
            // A length of -1 sends the status with no body.
            createContext("/events") { posts++; it.sendResponseHeaders(status, -1); it.close() }
            start()
        }
        val endpoint = "http://127.0.0.1:${server.address.port}"
        override fun close() = server.stop(0)
    }

    @Test
    fun failedUploadsAreCountedAndDroppedAtFiveWhileRateLimitsKeepRows() = FailingServer().use { failing ->
        CdpTestHost(trackLifecycle = false, endpoint = failing.endpoint).start().use { host ->
            host.sdk.consent = Consent.OPT_IN
            host.sdk.track(EngagementEvent.create("tap")!!)
            failing.status = 429
            host.behave(Behavior.AppForegrounded())
            // Under 429, both rows, consentLog and tap, stay at 0 failed attempts.
            assertEquals(listOf(0, 0), host.rows().map { it.getInt("failedAttempts") })

            failing.status = 500
            repeat(4) { host.behave(Behavior.AppForegrounded()) }
            assertEquals(listOf(4, 4), host.rows().map { it.getInt("failedAttempts") })
            host.behave(Behavior.AppForegrounded())
            assertTrue(host.rows().isEmpty())
            // Six posts: the rate-limited one, four failures counted up to 4, and the fifth
            // failure that dropped the rows.
            assertEquals(6, failing.posts)
        }
    }

    @Test
    fun optOutSendsOnlyTheConsentRow() = CdpTestHost(trackLifecycle = false).start().use { host ->
        host.sdk.consent = Consent.OPT_IN
        host.sdk.track(EngagementEvent.create("tap")!!)
        host.sdk.consent = Consent.OPT_OUT
        host.behave(Behavior.AppForegrounded())
        assertEquals(listOf("consentLog"), host.server.events.map { it.getString("eventType") })
        assertEquals("opt_out", host.server.events[0].getString("status"))
    }

    @Test
    fun theQueueIsTrimmedToTwoHundredRowsKeepingConsent() = FailingServer().use { failing ->
        failing.status = 429
        CdpTestHost(trackLifecycle = false, endpoint = failing.endpoint).start().use { host ->
            host.sdk.consent = Consent.OPT_IN
            // The 205 tracked events plus the consentLog would make 206 rows, and 429 keeps every
            // upload from removing any. Yet only 200 remain, with the consent row among them and
            // e204 last.
            repeat(205) { host.sdk.track(EngagementEvent.create("e$it")!!) }
            val rows = host.rows()
            assertEquals(200, rows.size)
            assertEquals(1, rows.count { it.getString("eventType") == "consentLog" })
            assertEquals("e204", rows.last().getString("eventType"))
        }
    }
}
