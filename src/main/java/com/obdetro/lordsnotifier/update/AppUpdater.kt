/*
 * Checks a remote JSON feed for a newer release and exposes the outcome as a StateFlow, and
 * install then opens the validated download URL through an ACTION_VIEW intent. Only one background
 * fetch runs at a time. Fetches are throttled to once per six hours unless forced, and are skipped
 * while an import is pending or an access attempt is active. The body is size-capped, decoded,
 * compared with the installed version code and checked by UpdatePolicy before the state becomes
 * ready. initialize or coldStart must run first, because check returns silently while no context
 * is stored.
 */
package com.obdetro.lordsnotifier.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.obdetro.lordsnotifier.BuildConfig
import com.obdetro.lordsnotifier.data.local.AppPreferences
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

object AppUpdater {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val current = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = current.asStateFlow()
    private var job: Job? = null
    /**
     * Holds the application context rather than an activity, so the long-lived object does not
     * retain a screen.
     */
    private var app: Context? = null
    /**
     * Unknown keys are ignored so that extra fields in the feed do not make decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val http = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).build()

    @Synchronized fun initialize(context: Context) { app = context.applicationContext }

    fun coldStart(activity: Activity) {
        initialize(activity)
        check()
    }

    @Synchronized
    fun check(force: Boolean = false) {
        val context = app ?: return
        // The job check and the later assignment happen under the same lock, so two concurrent
        // callers cannot both launch a fetch.
        if (job?.isActive == true || AppPreferences.pendingImport != null || UpdatePolicy.attemptActive(AppPreferences.accessAttemptUntil, System.currentTimeMillis())) return
        val preferences = context.getSharedPreferences("rnx_updates", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // If the last check was between 0 and 21,599,999 ms ago (just under six hours), no fetch
        // is made: checked at 1,000,000 and now at 5,000,000 gives 4,000,000 and skips. A negative
        // gap, where the clock moved back, does not skip.
        if (!force && now - preferences.getLong("checked", 0L) in 0..21_599_999L) return
        job = scope.launch {
            current.value = UpdateState(busy = true)
            try {
                // Redirects are disabled on the client, so a 3xx reply fails the success check
                // below.
                http.newCall(Request.Builder().url(UpdatePolicy.FEED).build()).execute().use { response ->
                    // kotlin.check: a bare check() here would resolve to AppUpdater.check(force)
                    kotlin.check(response.isSuccessful)
                    val body = checkNotNull(response.body)
                    val length = body.contentLength()
                    // A length of -1 means the length is unknown; the read loop below then
                    // enforces the same 16,384-byte cap.
                    kotlin.check(length in -1L..16_384L)
                    val text = body.byteStream().use { input ->
                        val output = ByteArrayOutputStream(); val buffer = ByteArray(1024); var total = 0
                        // The total is checked before each write, so an oversized stream throws
                        // into the catch block instead of growing the buffer.
                        while (true) { val n = input.read(buffer); if (n < 0) break; total += n; kotlin.check(total <= 16_384); output.write(buffer, 0, n) }
                        output.toString("UTF-8")
                    }
                    val release = json.decodeFromString(UpdateRelease.serializer(), text)
                    // A release at or below the installed code clears the state instead of failing
                    // validation.
                    if (release.versionCode <= BuildConfig.VERSION_CODE) { current.value = UpdateState(); return@use }
                    UpdatePolicy.validate(release, BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT)
                    current.value = UpdateState(ready = true, release = release, message = "Disponible desde RNX. Android te pedirá confirmar la instalación; tus cuentas y ajustes se conservan.")
                }
            } catch (_: Exception) {
                // Only a forced check shows a failure message; automatic checks fail silently with
                // an empty state.
                current.value = UpdateState(message = if (force) "No se pudo comprobar la actualización. Puedes consultar updates.example." else null)
            } finally {
                // The time is recorded even after a failure, so a failing feed is not retried for
                // six hours unless the check is forced.
                preferences.edit().putLong("checked", now).apply()
            }
        }
    }

    fun install(activity: Activity) {
        if (AppPreferences.pendingImport != null || UpdatePolicy.attemptActive(AppPreferences.accessAttemptUntil, System.currentTimeMillis())) return
        val release = current.value.release ?: return
        // The release is validated again before the intent is fired; a validation error or a
        // failed startActivity only sets a message.
        runCatching { UpdatePolicy.validate(release, BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT); activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.url))) }.onFailure {
            current.value = current.value.copy(message = "No se pudo abrir la descarga oficial de RNX.")
        }
    }
}
