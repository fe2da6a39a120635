// Stand-in for the CDP module's collection server (none can be had here): a JDK HttpServer on 127.0.0.1.
package collectionserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject

/**
 * `POST /authentication` issues a token to an appSourceId it was started with, 401
 * APP_SOURCE_UNKNOWN to any other; `POST /events` keeps the events of a request carrying a token it
 * issued, 401 otherwise.
 */
class CollectionServer(private val appSourceIds: Set<String>, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = mutableSetOf<String>()
    private val stored = mutableListOf<JSONObject>()

    val endpoint: String get() = "http://127.0.0.1:${server.address.port}"

    /** The events stored so far, in arrival order. */
    val events: List<JSONObject> get() = synchronized(stored) { stored.toList() }

    init {
        server.createContext("/authentication") { exchange -> exchange.use { authenticate(it) } }
        server.createContext("/events") { exchange -> exchange.use { storeEvents(it) } }
        server.start()
    }

    private fun authenticate(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.bufferedReader().readText())
        if (body.optString("appSourceId") !in appSourceIds) {
            return reply(exchange, 401, JSONObject().put("errorCode", "APP_SOURCE_UNKNOWN"))
        }
        val token = UUID.randomUUID().toString()
        synchronized(tokens) { tokens.add(token) }
        reply(exchange, 200, JSONObject().put("token", token))
    }

    private fun storeEvents(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("authToken")
        if (token == null || synchronized(tokens) { token !in tokens }) {
            return reply(exchange, 401, JSONObject().put("errorCode", "INVALID_TOKEN"))
        }
        val events = JSONObject(exchange.requestBody.bufferedReader().readText()).getJSONArray("events")
        synchronized(stored) { (0 until events.length()).forEach { stored.add(events.getJSONObject(it)) } }
        reply(exchange, 200, JSONObject().put("accepted", events.length()))
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
