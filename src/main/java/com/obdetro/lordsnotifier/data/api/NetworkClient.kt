/*
 * Builds the one Retrofit service over an OkHttp client whose cookie jar holds the panel session.
 * The jar's reads and writes and clearSession all lock on NetworkClient itself, so they never
 * interleave.
 */
package com.obdetro.lordsnotifier.data.api

import kotlinx.serialization.json.Json
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/** Cliente único del panel: la sesión vive en las cookies en memoria. */
object NetworkClient {
    /**
     * A JVM system property can override the panel URL; otherwise the fallback is used.
     */
    private val baseUrl = System.getProperty("lordsnotifier.panel.url") ?: "https://panel.invalid/"

    /**
     * Responses may carry fields the models lack without failing to decode.
     */
    val json: Json = Json { ignoreUnknownKeys = true }

    /** Cookies por host; clearSession las borra todas. */
    private val cookies = mutableMapOf<String, List<Cookie>>()

    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = synchronized(this@NetworkClient) {
            // Stored cookies are replaced by name. Example: stored a and b, incoming b' and c,
            // gives a, b' and c.
            val kept = this@NetworkClient.cookies[url.host].orEmpty().filter { old -> cookies.none { it.name == old.name } }
            // Incoming cookies that have already expired are not stored, so a response that
            // expires a cookie removes it.
            this@NetworkClient.cookies[url.host] = kept + cookies.filter { it.expiresAt > System.currentTimeMillis() }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(this@NetworkClient) {
            // Expired cookies are filtered out on read but stay in the map until they are replaced
            // or cleared.
            cookies[url.host].orEmpty().filter { it.expiresAt > System.currentTimeMillis() }
        }
    }

    /**
     * Connections time out after 20 seconds and reads after 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(SlowCalls.interceptor())
        .build()

    val api: LordsApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(LordsApiService::class.java)

    fun clearSession() = synchronized(this) { cookies.clear() }
}
