/*
 * Checks the logging, HTTP, BLE and key classes directly on the JVM. The logger tests read their
 * lines back through SinkBuffer, whose store is static, so each test logs under its own name to
 * keep tests from mixing. The HTTP test runs a local HttpServer that records each request it
 * receives and answers 404 for /missing.
 */
package app.logging

import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryTest {

    @Test
    fun classLoggerPrefersTheFactoryLoggerElseItsOwn() {
        // The factory gets the logged class, so lines go under "factory-LibraryTest" and "{}" is
        // filled with "you".
        ClassLogger(LibraryTest::class.java, DelegateFactory { NamedLogger("factory-${it.simpleName}") }).info("hello {}", "you")
        assertEquals(listOf("INFO hello you"), SinkBuffer.read("factory-LibraryTest"))

        // A factory returning null leaves ClassLogger on the class's own logger.
        val own = ClassLogger(LibraryTest::class.java, DelegateFactory { null })
        own.warn("to the class's own logger")
        // The fallback logger is named by the class's full name.
        assertEquals(LibraryTest::class.java.name, own.name)
    }

    @Test
    fun namedLoggerFormatsAndKeepsThrowablesWhileEnabled() {
        val logger = NamedLogger("named")
        logger.debug("{} of {}", 1, 2)
        logger.error("failed", IllegalStateException("boom"))
        // The flag is global; finally restores it so later tests still capture.
        LogDispatcher.enabled = false
        try {
            logger.info("dropped")
            // isInfoEnabled follows the global flag.
            assertEquals(false, logger.isInfoEnabled)
        } finally {
            LogDispatcher.enabled = true
        }
        // "dropped" is missing, and the throwable appears after its message.
        assertEquals(listOf("DEBUG 1 of 2", "ERROR failed java.lang.IllegalStateException: boom"), SinkBuffer.read("named"))
    }

    @Test
    fun httpKeyClientSendsAndReturnsCodeAndBody() {
        val seen = mutableListOf<String>()
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = exchange.requestBody.bufferedReader().readText()
                // getFirst gives null for a missing header, so the GET is recorded as "GET null "
                // with a trailing space from its empty body.
                seen.add("${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Room")} $body")
                val reply = "answer to ${exchange.requestURI.path}".toByteArray()
                exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            val client = HttpKeyClient(allowAnyTls = true)
            assertEquals(HttpResponse(200, "answer to /keys"), client.send("$base/keys", null, HttpClient.Method.GET, emptyMap()))
            assertEquals(200, client.send("$base/keys", "{\"k\":1}", HttpClient.Method.POST, mapOf("X-Room" to "101")).code)
            assertEquals(listOf("GET null ", "POST 101 {\"k\":1}"), seen)

            // The 404 request reaches the server and is recorded, then the client throws.
            assertThrows(HttpRequestException::class.java) { client.send("$base/missing", null, HttpClient.Method.GET, emptyMap()) }
            // The default client throws without reaching the server.
            assertThrows(HttpRequestException::class.java) { HttpKeyClient().send("$base/keys", null, HttpClient.Method.GET, emptyMap()) }
            // Three requests arrived: two successful ones and the 404; the default client's call
            // never arrived.
            assertEquals(3, seen.size)
        } finally {
            server.stop(0)
        }
        // Binds a free port and closes it at once, so nothing listens there.
        val closedPort = ServerSocket(0).use { it.localPort }
        // A refused connection is also reported as HttpRequestException.
        assertThrows(HttpRequestException::class.java) {
            HttpKeyClient(allowAnyTls = true).send("http://127.0.0.1:$closedPort/", null, HttpClient.Method.DELETE, emptyMap())
        }
    }

    @Test
    fun bleConfigCreatesSessionsFromItsSettings() {
        val config = BleConfig(listOf(1, 2))
        val session = config.createSession()
        assertEquals(config.getTxPowerLevel(), session.config.txPowerLevel)
        assertEquals(config.getRssiNear(), session.config.rssiNear)
        // Only PROXIMITY reaches the session's opening types.
        assertEquals(setOf(OpeningType.PROXIMITY), session.config.openingTypes)
        assertEquals(listOf(1, 2), config.getProtocolIds())
        // Each createSession call draws a new id.
        assertNotEquals(session.id, config.createSession().id)
    }

    @Test
    fun keysCarryTheirKeysAsOneAttribute() {
        val keys = Keys(listOf("k1", "k2"))
        assertEquals(KeyInfo.Source.SOURCE, keys.getSource())
        // All keys travel together as one attribute value.
        assertEquals(listOf(listOf("k1", "k2")), keys.getAttributes().values.toList())
        assertTrue(keys.getNumericAttributes().isEmpty())
    }
}
