/*
 * Sends HTTP requests through one shared OkHttp client and returns the reply as an HttpResponse.
 * send parses the URL, and executeRequest builds an unexecuted call carrying two fixed headers
 * plus the caller's. The call then runs synchronously on the calling thread, and buildResponse
 * reads the body before the status check. Any failure on this path reaches the caller as
 * HttpRequestException.
 */
package app.logging

import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class HttpKeyClient(allowAnyTls: Boolean = false) : HttpClient {

    private val logger: Logger = LoggerFactory.getLogger(HttpKeyClient::class.java)
    private val httpClient: OkHttpClient

    init {
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build()
        val builder = OkHttpClient.Builder()
            .connectTimeout(10000, TimeUnit.MILLISECONDS)
            .readTimeout(20000, TimeUnit.MILLISECONDS)
            .writeTimeout(10000, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
        // Limiting the client to MODERN_TLS also rejects plain http URLs; when allowAnyTls is
        // true, OkHttp's default specs, which include cleartext, apply instead.
        if (!allowAnyTls) builder.connectionSpecs(listOf(spec))
        httpClient = builder.build()
    }

    private fun buildResponse(response: Response, url: URL): HttpResponse {
        val code = response.code
        // string() reads the whole body into memory and closes it, and a missing body yields null.
        val body = response.body?.string()
        checkResponse(url, code, body)
        return HttpResponse(code, body)
    }

    private fun checkResponse(url: URL, code: Int, body: String?) {
        HttpResponse.checkStatusCode(code)
    }

    @Throws(HttpRequestException::class)
    override fun send(
        url: String,
        body: String?,
        method: HttpClient.Method,
        headers: Map<String, String>
    ): HttpResponse {
        return try {
            val parsedUrl = URL(url)
            val call = executeRequest(method, parsedUrl, body, headers)
            buildResponse(call.execute(), parsedUrl)
        } catch (e: Exception) {
            // Wraps every failure, including a malformed URL or a status check that throws, and
            // keeps the original exception as the cause.
            throw HttpRequestException(e.message, e)
        }
    }

    fun executeRequest(
        method: HttpClient.Method,
        url: URL,
        body: String?,
        headers: Map<String, String>
    ): Call {
        val requestBuilder = Request.Builder().url(url)
            .header(
                StringDecoder.decodeWithThreeKeys("", (KeyProvider.getKey() xor 0xE746D26B.toInt()).toChar(),
                    (KeyProvider.getKey() xor 0xE746D295.toInt()).toChar(),
                    (MaskProvider.getMask() xor 0x7F185EE1).toChar()),
                StringDecoder.decodeWithThreeKeys("", (MaskProvider.getMask() xor 0x7F185E30).toChar(),
                    (MaskProvider.getMask() xor 0x7F185E82).toChar(),
                    (0x7F185EE2 xor MaskProvider.getMask()).toChar())
            )
            .header(
                StringDecoder.decodeWithThreeKeys("", (KeyProvider.getKey() xor 0xE746D223.toInt()).toChar(),
                    (SeedProvider.getSeed() xor 0x9C69970F.toInt()).toChar(),
                    (KeyProvider.getKey() xor 0xE746D24A.toInt()).toChar()),
                StringDecoder.decodeWithThreeKeys("", (MaskProvider.getMask() xor 0x7F185E39).toChar(),
                    (KeyProvider.getKey() xor 0xE746D23C.toInt()).toChar(),
                    (KeyProvider.getKey() xor 0xE746D249.toInt()).toChar())
            )
        // These headers are set after the fixed ones, and header() replaces by name, so a caller
        // header with the same name overrides a fixed one.
        headers.forEach { (name, value) -> requestBuilder.header(name, value) }
        // OkHttp rejects a body on GET and requires one for POST or PUT. GET therefore drops any
        // body, and other methods given a null or empty body send an empty one.
        val requestBody = when (method) {
            HttpClient.Method.GET -> null
            else -> {
                if (body.isNullOrEmpty()) ByteArray(0).toRequestBody()
                else body.toRequestBody()
            }
        }
        requestBuilder.method(method.name, requestBody)
        val request = requestBuilder.build()
        return httpClient.newCall(request)
    }
}
