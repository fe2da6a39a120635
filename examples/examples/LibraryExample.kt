/*
 * Calls each library class once and prints what it gives back. Log calls go through ClassLogger
 * and NamedLogger into SinkBuffer, and the lines are then read back by logger name. The HTTP calls
 * go to a local HttpServer on a free port, which echoes the method, the path, the X-Room header
 * and the body, and answers 404 for /missing. Calls expected to fail are caught as
 * HttpRequestException and printed, so the run continues past them.
 */
package examples

import app.logging.BleConfig
import app.logging.ClassLogger
import app.logging.DelegateFactory
import app.logging.HttpClient
import app.logging.HttpKeyClient
import app.logging.HttpRequestException
import app.logging.Keys
import app.logging.NamedLogger
import app.logging.SinkBuffer
import app.tempfiles.TempFileProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Calls each library class once. */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Test
    fun run() {
        ClassLogger(LibraryExample::class.java, null).info("to the class's own slf4j logger")
        // The factory's NamedLogger receives the call, so the line is captured under "example"
        // with {} replaced by "factory".
        ClassLogger(LibraryExample::class.java, DelegateFactory { NamedLogger("example") }).info("routed by the {}", "factory")
        NamedLogger("example").warn("{} of {} doors open", 2, 3)
        // A throwable as the last argument is kept apart from the message and appended after it in
        // the captured line.
        NamedLogger("example").error("lock jammed", IllegalStateException("motor stalled"))
        // read returns a copy of every line captured under that name so far, or an empty list if
        // there is none.
        println("captured for 'example': ${SinkBuffer.read("example")}")

        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val answer = "${exchange.requestMethod} ${exchange.requestURI.path} room=${exchange.requestHeaders.getFirst("X-Room")} " +
                    exchange.requestBody.bufferedReader().readText()
                // Only /missing gets 404, which the client turns into an exception; every other
                // path gets 200.
                exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, answer.length.toLong())
                exchange.responseBody.use { it.write(answer.toByteArray()) }
            }
            start()
        }
        // address.port gives the port that was actually bound.
        val base = "http://127.0.0.1:${server.address.port}"
        // With allowAnyTls the client talks plain http to the local server; LibraryTest shows that
        // the default client throws on it.
        val client = HttpKeyClient(allowAnyTls = true)
        println(client.send("$base/keys", null, HttpClient.Method.GET, emptyMap()))
        println(client.send("$base/keys", "{\"key\":\"k1\"}", HttpClient.Method.POST, mapOf("X-Room" to "101")))
        // Each pair names a call expected to throw, so the label says which one failed.
        for ((name, call) in listOf(
            "404" to { client.send("$base/missing", null, HttpClient.Method.GET, emptyMap()) },
            "plain http with the default client" to { HttpKeyClient().send("$base/keys", null, HttpClient.Method.GET, emptyMap()) },
        )) {
            try {
                call()
            } catch (e: HttpRequestException) {
                // Only HttpRequestException is caught; any other exception ends the test.
                println("$name: HttpRequestException ${e.message}")
            }
        }
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0)

        // createSession builds a session from the config's settings with a new random id.
        println(BleConfig(listOf(1, 2)).createSession())
        val keys = Keys(listOf("room-101", "gym"))
        println("keys: source=${keys.getSource()} attributes=${keys.getAttributes()}")
        println(TempFileProvider.randomCacheFile(RuntimeEnvironment.getApplication()))
        println(TempFileProvider.randomCacheFile(RuntimeEnvironment.getApplication()))
    }
}
