// The stand-in for the app's backend: one MockWebServer whose dispatcher answers the endpoints that
// the app's repositories call, over an in-memory store seeded from seed.json.
package io.telvador.finelo.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

class Backend(seed: JsonObject = loadSeed()) : Dispatcher() {
    private val server = MockWebServer()
    private val store = seed.toMutableMap()

    /** Analytics events posted by the app, in order, for runs and tests to read. */
    val events = CopyOnWriteArrayList<JsonObject>()

    fun start(port: Int = 0): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server.url("/").toString()
    }

    fun stop() = server.shutdown()

    /** Changes a seeded value, as the backend's operators would. */
    fun put(key: String, value: JsonElement) {
        store[key] = value
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath.trimEnd('/')
        val body = request.body.readUtf8().takeIf { it.isNotEmpty() }?.let { Json.parseToJsonElement(it) }
        return try {
            route(request.method!!, path, body)?.let { ok(it) } ?: MockResponse().setResponseCode(404)
        } catch (e: IllegalArgumentException) {
            MockResponse().setResponseCode(400).setBody(e.message.orEmpty())
        }
    }

    private fun route(method: String, path: String, body: JsonElement?): JsonElement? = when ("$method $path") {
        "GET /geo" -> store["geo"]
        "GET /config/flags" -> store["flags"]
        "GET /features/test" -> store["testFeature"]
        "POST /analytics/events" -> JsonObject(emptyMap()).also { events.add(body!!.jsonObject) }
        "GET /analytics/events" -> Json.encodeToJsonElement(kotlinx.serialization.builtins.ListSerializer(JsonObject.serializer()), events)
        else -> null
    }

    private fun ok(json: JsonElement) = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())

    companion object {
        fun loadSeed(): JsonObject =
            Json.parseToJsonElement(Backend::class.java.getResource("/seed.json")!!.readText()).jsonObject
    }
}

fun main() {
    val port = System.getProperty("finelo.stub.port", "8080").toInt()
    val url = Backend().start(port)
    println("Stand-in backend at $url")
    Thread.currentThread().join()
}
