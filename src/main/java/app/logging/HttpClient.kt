/*
 * Defines how one HTTP request is sent: send returns the status code and the body as an
 * HttpResponse, and HttpResponse.checkStatusCode turns a status outside 2xx into
 * HttpRequestException.
 */
package app.logging

/** Sends one HTTP request and gives its answer. */
interface HttpClient {
    enum class Method { GET, POST, PUT, DELETE }

    @Throws(HttpRequestException::class)
    fun send(url: String, body: String?, method: Method, headers: Map<String, String>): HttpResponse
}

data class HttpResponse(val code: Int, val body: String?) {
    companion object {
        /** Throws [HttpRequestException] for a code outside 2xx. */
        fun checkStatusCode(code: Int) {
            // The range is inclusive, so 299 passes while 199 and 300 throw; the exception has no
            // cause.
            if (code !in 200..299) throw HttpRequestException("HTTP status $code", null)
        }
    }
}

class HttpRequestException(message: String?, cause: Throwable?) : Exception(message, cause)
