/*
 * Sends JSON over HTTP to a backend. get and post convert Kotlin types to and from JsonElement,
 * and call turns that JsonElement into a request body and parses the reply. send builds each
 * request, adds the current token as a bearer header, runs it on the IO dispatcher, and throws
 * BackendException for any reply outside 2xx. openSocket reuses the same base URL with a WebSocket
 * scheme.
 */
package io.telvador.finelo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The app's way to its backend: JSON over HTTP at the base URL that the `finelo.backend.url`
 * setting gives (loopback by default), and WebSockets on the same host.
 */
class BackendClient(
    baseUrl: String = System.getProperty(BASE_URL_SETTING) ?: DEFAULT_BASE_URL,
    val http: OkHttpClient = OkHttpClient(),
) {
    val baseUrl = baseUrl.toHttpUrl()
    /**
     * Because of ignoreUnknownKeys, reply fields with no matching property are skipped. Because of
     * encodeDefaults, default-valued properties are still written into request bodies.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** The signed-in user's token, sent with every call once set. */
    @Volatile
    var token: String? = null

    suspend inline fun <reified T> get(path: String): T = json.decodeFromJsonElement(call("GET", path, null))

    suspend inline fun <reified T, reified B> post(path: String, body: B): T =
        json.decodeFromJsonElement(call("POST", path, json.encodeToJsonElement(body)))

    /**
     * An absent or empty reply body is parsed as {}, so an empty 2xx reply still yields a JSON
     * object rather than a parse error.
     */
    suspend fun call(method: String, path: String, body: JsonElement?): JsonElement =
        send(method, path, body?.toString()?.toRequestBody(JSON)) { json.parseToJsonElement(it.body?.string().orEmpty().ifEmpty { "{}" }) }

    suspend fun bytes(path: String): ByteArray = send("GET", path, null) { it.body!!.bytes() }

    /** Sends one request with the user's token; a failed answer throws its code and body text. */
    private suspend fun <T> send(method: String, path: String, body: RequestBody?, read: (Response) -> T): T = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(baseUrl.resolve(path.trimStart('/'))!!)
            .method(method, body)
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw BackendException(response.code, response.body?.string().orEmpty())
            read(response)
        }
    }

    fun openSocket(path: String, listener: WebSocketListener): WebSocket {
        val url = baseUrl.resolve(path.trimStart('/'))!!.toString().replaceFirst("http", "ws")
        return http.newWebSocket(Request.Builder().url(url).build(), listener)
    }

    companion object {
        const val BASE_URL_SETTING = "finelo.backend.url"
        const val DEFAULT_BASE_URL = "http://127.0.0.1:8080/"
        private val JSON = "application/json".toMediaType()
    }
}

class BackendException(val code: Int, message: String) : Exception(message)
