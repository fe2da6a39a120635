package app.logging

import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.collections.q_2
import mc.d_2
import o9.a0_2
import o9.b0_2
import o9.e_2
import o9.l_2
import o9.x_2
import o9.z_2

class HttpKeyClient(allowAnyTls: Boolean = false) : HttpClient {

    private val logger: d_2 = LoggerFactory.getLogger(HttpKeyClient::class.java)
    private val httpClient: x_2

    init {
        val spec = l_2.a_2(l_2.i).a()
        val builder = x_2.a_2()
            .c(10000, TimeUnit.MILLISECONDS)
            .L(20000, TimeUnit.MILLISECONDS)
            .N(10000, TimeUnit.MILLISECONDS)
            .f(true)
            .g(true)
            .M(true)
        if (!allowAnyTls) builder.d(q_2.e(spec))
        httpClient = builder.a()
    }

    private fun buildResponse(response: b0_2, url: URL): HttpResponse {
        val code = response.l()
        val body = response.a()?.l()
        logResponse(url, code, body)
        return HttpResponse(code, body)
    }

    private fun logResponse(url: URL, code: Int, body: String?) {
        HttpResponse.Companion.checkStatusCode(code)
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
            val response = executeRequest(method, parsedUrl, body, headers)
            buildResponse(response.d(), parsedUrl)
        } catch (e: Exception) {
            throw HttpRequestException(e.message, e)
        }
    }

    fun executeRequest(
        method: HttpClient.Method,
        url: URL,
        body: String?,
        headers: Map<String, String>
    ): e_2 {
        val requestBuilder = z_2.a_2().g(url)
            .a(
                StringDecoder.decodeWithThreeKeys("", (KeyProvider.getKey() xor 0xE746D26B.toInt()).toChar(),
                    (KeyProvider.getKey() xor 0xE746D295.toInt()).toChar(),
                    (MaskProvider.getMask() xor 0x7F185EE1).toChar()),
                StringDecoder.decodeWithThreeKeys("", (MaskProvider.getMask() xor 0x7F185E30).toChar(),
                    (MaskProvider.getMask() xor 0x7F185E82).toChar(),
                    (0x7F185EE2 xor MaskProvider.getMask()).toChar())
            )
            .a(
                StringDecoder.decodeWithThreeKeys("", (KeyProvider.getKey() xor 0xE746D223.toInt()).toChar(),
                    (SeedProvider.getSeed() xor 0x9C69970F.toInt()).toChar(),
                    (KeyProvider.getKey() xor 0xE746D24A.toInt()).toChar()),
                StringDecoder.decodeWithThreeKeys("", (MaskProvider.getMask() xor 0x7F185E39).toChar(),
                    (KeyProvider.getKey() xor 0xE746D23C.toInt()).toChar(),
                    (KeyProvider.getKey() xor 0xE746D249.toInt()).toChar())
            )
        headers.forEach { (name, value) -> requestBuilder.a(name, value) }
        val bodyBuilder = when (method) {
            HttpClient.Method.GET -> null
            else -> {
                if (body.isNullOrEmpty()) a0_2.a_2.d(a0_2.a, ByteArray(0), null, 0, 0, 7, null)
                else a0_2.a_2.c(a0_2.a, body, null, 1, null)
            }
        }
        requestBuilder.e(method.name, bodyBuilder)
        val request = requestBuilder.b()
        return httpClient.y(request)
    }
}
