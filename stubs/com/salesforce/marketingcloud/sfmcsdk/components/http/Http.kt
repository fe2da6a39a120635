// Stand-in for the host SDK's network parts (not served by any registry): real HTTP over HttpURLConnection.
package com.salesforce.marketingcloud.sfmcsdk.components.http

import com.salesforce.marketingcloud.sfmcsdk.components.utils.SdkExecutors
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class Request private constructor(
    val name: String,
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: String?,
    var tag: String?,
) {
    class Builder {
        private var name = ""
        private var method = "GET"
        private var url = ""
        private val headers = linkedMapOf<String, String>()
        private var body: String? = null
        private var tag: String? = null

        fun addOrReplaceHeader(name: String, value: String) = apply { headers[name] = value }
        fun method(method: String) = apply { this.method = method }
        fun url(endpoint: String, path: String) = apply { url = endpoint.trimEnd('/') + path }
        fun requestBody(body: String) = apply { this.body = body }
        fun name(name: String) = apply { this.name = name }
        fun tag(tag: String) = apply { this.tag = tag }
        fun build() = Request(name, method, url, headers.toMap(), body, tag)
    }

    fun withHeader(name: String, value: String) = Request(this.name, method, url, headers + (name to value), body, tag)
}

class Response(val code: Int, val message: String, val body: String?) {
    val isSuccessful: Boolean get() = code in 200..299
}

fun interface Callback {
    fun onResponse(request: Request, response: Response)
}

/** Supplies the header that authenticated requests carry. */
abstract class Authenticator {
    abstract fun deleteCachedToken()
    abstract fun getCachedTokenHeader(): Pair<String, String>?
    abstract fun refreshAuthTokenHeader(): Pair<String, String>?
}

/**
 * Sends requests. With an authenticator each request carries its cached header, or a freshly
 * refreshed one; after a 401 the cached token is deleted, refreshed and the request sent once more.
 */
class NetworkManager(private val executors: SdkExecutors, private val authenticator: Authenticator?) {

    fun canMakeRequest(requestName: String): Boolean = true

    fun executeAsync(request: Request, callback: Callback) {
        executors.network.execute { callback.onResponse(request, executeSync(request)) }
    }

    fun executeSync(request: Request): Response {
        if (authenticator == null) return send(request)
        val header = authenticator.getCachedTokenHeader() ?: authenticator.refreshAuthTokenHeader()
        val response = send(header?.let { request.withHeader(it.first, it.second) } ?: request)
        if (response.code != HttpURLConnection.HTTP_UNAUTHORIZED) return response
        authenticator.deleteCachedToken()
        val refreshed = authenticator.refreshAuthTokenHeader() ?: return response
        return send(request.withHeader(refreshed.first, refreshed.second))
    }

    private fun send(request: Request): Response = try {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        connection.requestMethod = request.method
        request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        request.body?.let { body ->
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        val stream = if (code >= 400) connection.errorStream else connection.inputStream
        Response(code, connection.responseMessage ?: "", stream?.bufferedReader()?.use { it.readText() })
            .also { connection.disconnect() }
    } catch (e: IOException) {
        Response(-1, e.message ?: e.toString(), null)
    }
}
