package com.obdetro.lordsnotifier

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obdetro.lordsnotifier.update.AppUpdater
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger

/**
 * The update feed in tests: requests for updates.example go through a local server acting as an
 * HTTPS tunnel proxy, whose certificate the JVM trusts. AppUpdater's client takes the trust store
 * and proxy selector when it is built (the first MainActivity start of the run), so TestPanel
 * installs this first. Unset, the feed answers 404.
 */
object UpdateFeed {
    @Volatile private var release: String? = null
    val gets = AtomicInteger()

    fun install() = Unit

    fun serve(body: String?) {
        release = body
        gets.set(0)
    }

    init {
        val server = MockWebServer()
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), tunnelProxy = true)
        server.dispatcher = object : Dispatcher() {
            // MockWebServer peeks at the policy to end the CONNECT phase and upgrade to TLS.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.method == "CONNECT" -> MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                request.path == "/download/android-latest.json" ->
                    gets.incrementAndGet().let { release }?.let { TestPanel.ok(it) } ?: MockResponse().setResponseCode(404)
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        val store = File.createTempFile("feed", ".p12").apply { deleteOnExit() }
        store.outputStream().use {
            KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("feed", cert.certificate) }
                .store(it, "feed".toCharArray())
        }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "feed")
        val direct = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == "updates.example") listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(server.hostName, server.port)))
                else direct.select(uri)

            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) = direct.connectFailed(uri, sa, e)
        })
    }
}

private fun release(url: String) =
    """{"versionCode":16,"versionName":"1.6.0","url":"$url","sha256":"${"ab12".repeat(16)}","size":4096}"""

private const val APK = "https://updates.example/download/LordsNotifier-1.6.0-16.apk"

/** A client starts in the portal with a newer official release on the feed. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val panel = TestPanel.reset().apply {
        on("GET", "api/admin/session") { ok("""{"authenticated":true,"name":"Ana","id":7}""") }
        UpdateFeed.serve(release(APK))
    }

    @get:Rule
    val rule = mainActivityRule()

    @After
    fun clearRelease() {
        // AppUpdater outlives the test: a failed check drops the release so later starts show no banner.
        UpdateFeed.serve(null)
        AppUpdater.check(force = true)
        rule.waitUntil(10_000) { AppUpdater.state.value.release == null }
        closeRestarted()
    }

    @Test
    fun bannerOpensTheReleaseAndASecondStartSkipsTheFeed() {
        // Actualizar is enabled once the portal is open.
        rule.waitUntilAtLeastOneExists(hasText("Hola, Ana"), 10_000)
        rule.waitUntilAtLeastOneExists(hasText("LordsNotifier 1.6.0 lista"), 10_000)
        rule.onNodeWithText("Actualizar").performClick()
        val started = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(APK, started.dataString)

        val updates = ApplicationProvider.getApplicationContext<android.content.Context>().getSharedPreferences("rnx_updates", 0)
        rule.waitUntil(10_000) { updates.contains("checked") }
        rule.restart()
        rule.waitUntilAtLeastOneExists(hasText("Hola, Ana"), 10_000)
        rule.waitForIdle()
        assertEquals(1, UpdateFeed.gets.get())
    }
}

/** The same start with a release whose link leaves the feed host. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdateOffHostTest {
    private val panel = TestPanel.reset().apply {
        on("GET", "api/admin/session") { ok("""{"authenticated":true,"name":"Ana","id":7}""") }
        UpdateFeed.serve(release("https://mirror.example/download/LordsNotifier-1.6.0-16.apk"))
    }

    @get:Rule
    val rule = mainActivityRule()

    @Test
    fun offHostReleaseShowsNoBanner() {
        rule.waitUntilAtLeastOneExists(hasText("Hola, Ana"), 10_000)
        rule.waitUntil(10_000) { UpdateFeed.gets.get() == 1 && !AppUpdater.state.value.busy }
        rule.onNodeWithText("Actualizar").assertDoesNotExist()
    }
}
