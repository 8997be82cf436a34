package com.obdetro.lordsnotifier.data.api

import okhttp3.Interceptor
import java.util.concurrent.TimeUnit

/**
 * Endpoints that take long server-side: mobile-login start/finish. Their read
 * timeout is raised per-request here instead of for every call.
 */
object SlowCalls {
    /**
     * Keys are compared with the request's full encoded path, so they need the leading slash and
     * any base-URL path prefix.
     */
    const val MOBILE_START_PATH = "/api/mobile-login/start"
    const val MOBILE_FINISH_PATH = "/api/mobile-login/finish"

    /**
     * Read timeout of both mobile-login calls, start and finish.
     */
    const val MOBILE_LOGIN_READ_SECONDS = 200

    /**
     * Interceptor that runs only these paths' proceed() with a longer read
     * timeout; every other request passes through untouched.
     */
    fun interceptor(
        readTimeouts: Map<String, Int> = mapOf(
            MOBILE_START_PATH to MOBILE_LOGIN_READ_SECONDS,
            MOBILE_FINISH_PATH to MOBILE_LOGIN_READ_SECONDS,
        ),
        unit: TimeUnit = TimeUnit.SECONDS,
    ): Interceptor = Interceptor { chain ->
        val request = chain.request()
        // encodedPath: no query string.
        val seconds = readTimeouts[request.url.encodedPath]
        // Unlisted paths keep the client's own read timeout.
        if (seconds == null) chain.proceed(request)
        else chain.withReadTimeout(seconds, unit).proceed(request)
    }
}
