package com.obdetro.lordsnotifier

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.obdetro.lordsnotifier.data.api.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The panel's answers in tests: one MockWebServer for the whole run (NetworkClient reads its base
 * URL once), with per-test handlers keyed by "METHOD path" (path without the query).
 * Unhandled calls answer 404 {"error": …}.
 */
object TestPanel {
    private val server = MockWebServer()
    private val handlers = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    init {
        // Before any MainActivity start, so AppUpdater's client trusts and reaches the test feed.
        UpdateFeed.install()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val key = "${request.method} ${request.requestUrl!!.encodedPath}"
                val handler = synchronized(handlers) { handlers[key] }
                return handler?.invoke(request) ?: json(404, """{"error":"sin ruta $key"}""")
            }
        }
        server.start()
        System.setProperty("lordsnotifier.panel.url", server.url("/").toString())
    }

    /** Clears the handlers, the recorded requests and the app's session cookies. */
    fun reset(): TestPanel {
        synchronized(handlers) { handlers.clear() }
        requests.clear()
        NetworkClient.clearSession()
        return this
    }

    fun on(method: String, path: String, handler: (RecordedRequest) -> MockResponse) {
        synchronized(handlers) { handlers["$method /$path"] = handler }
    }

    fun json(code: Int, body: String): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    fun ok(body: String) = json(200, body)

    fun calls(method: String, path: String) = requests.filter { it.method == method && it.requestUrl!!.encodedPath == "/$path" }

    fun bodyOf(request: RecordedRequest): JsonObject =
        NetworkClient.json.parseToJsonElement(request.body.clone().readUtf8()).jsonObject
}

/** MainActivity under the compose rule, with effects on the main looper as in the app. */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)
