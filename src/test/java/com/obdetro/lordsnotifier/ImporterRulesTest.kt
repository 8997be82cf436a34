/*
 * Exercises the importer's rules through ImporterViewModel, without the screen. Tests feed it file
 * text and provider actions while TestPanel answers and records the panel's HTTP calls.
 * AppPreferences keeps the pending-import key and its owner between view models, and one test
 * checks that another client's key blocks every action. The view model's work only advances when
 * the Robolectric main looper runs, so tests wait with idle or waitFor, which pump that looper.
 * Two further tests drive GoogleLoopback over a real local socket and IggResultCatcher through a
 * hand-built WebResourceRequest, checking which redirects each one accepts.
 */
package com.obdetro.lordsnotifier

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.obdetro.lordsnotifier.TestPanel.bodyOf
import com.obdetro.lordsnotifier.TestPanel.json
import com.obdetro.lordsnotifier.TestPanel.ok
import com.obdetro.lordsnotifier.data.local.AppPreferences
import com.obdetro.lordsnotifier.data.repository.GoogleLoopback
import com.obdetro.lordsnotifier.data.repository.IggResultCatcher
import com.obdetro.lordsnotifier.data.repository.Provider
import com.obdetro.lordsnotifier.ui.importer.ImporterViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/** The request a WebView hands its client for a main-frame navigation. */
internal fun webRequest(url: String) = object : WebResourceRequest {
    // The URI is parsed from the given string on each call; the other members describe a plain
    // main-frame GET with no redirect, gesture or headers.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class ImporterRulesTest {
    /**
     * AppPreferences is initialised with the Robolectric application here, before any test stores
     * a pending import or builds a view model that reads one.
     */
    private val panel = TestPanel.reset().also { AppPreferences.init(RuntimeEnvironment.getApplication()) }

    /**
     * Pumps the main looper every 10 ms until until() holds or ms milliseconds pass. It returns
     * quietly on timeout, so with the default condition it simply runs the looper for the whole
     * ms, as idle(ms = 300) does.
     */
    private fun idle(until: () -> Boolean = { false }, ms: Long = 10_000) {
        val end = System.currentTimeMillis() + ms
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Runs the same loop with its 10 s limit, then asserts the condition, so a timeout fails the
     * test instead of letting it go on.
     */
    private fun waitFor(what: () -> Boolean) = idle(what).also { assertTrue("sin respuesta", what()) }

    @Test
    fun parseEntriesKeepsOnlyEntriesWithCredentialsAndAValidIgg() {
        val vm = ImporterViewModel()
        // Each call loads into the same view model and returns the ids of the parsed entries, so
        // every call replaces the list left by the one before.
        fun parsed(text: String) = vm.apply { loadFile(text) }.ui.value.fileEntries.map { it.igg }
        // An array, an {accounts:[…]} object and a single entry object are all accepted.
        assertEquals(listOf("111"), parsed("""[{"igg_id":"111","credentials":{}}]"""))
        assertEquals(listOf("111"), parsed("""{"accounts":[{"igg":"111","credentials":{}}]}"""))
        assertEquals(listOf("111"), parsed("""{"userId":"111","credentials":{}}"""))
        // By the expected list, an id may come from inside credentials or from a numeric id field
        // (333). The second 444 is kept only once. Entries are dropped when they lack credentials
        // (555), carry a non-numeric id beside a valid igg_id (666), have a leading zero (0777) or
        // 20 digits, or are bare strings or numbers.
        assertEquals(
            listOf("222", "333", "444"),
            parsed(
                """[{"credentials":{"igg_id":"222"}},                 
                    {"id":333,"credentials":{}},                      
                    {"igg_id":"444","credentials":{"user_id":"9"}},  
                    {"igg_id":"444","credentials":{"t":1}},           
                    {"igg_id":"555"},                                 
                    {"id":"abc","igg_id":"666","credentials":{}},     
                    {"igg_id":"0777","credentials":{}},               
                    {"igg_id":"12345678901234567890","credentials":{}},
                    "888", 999]"""
            )
        )
        // A file with at least one valid entry leaves no error message.
        assertNull(vm.ui.value.errorMessage)
        // Malformed JSON and a file without valid entries clear the list and say so.
        for (bad in listOf("{no es json", """[{"igg_id":"1"}]""")) {
            // Loading a valid file first shows that the bad one clears a filled list, not just an
            // empty one.
            parsed("""[{"igg_id":"111","credentials":{}}]""")
            assertEquals(emptyList<String>(), parsed(bad))
            assertEquals("El archivo no contiene cuentas válidas.", vm.ui.value.errorMessage)
        }
    }

    @Test
    fun anotherClientsPendingImportLocksTheImporter() {
        // The key r-otro is stored for owner 5 before the view model exists. A view model built
        // with no owner id then reports it as another client's import.
        AppPreferences.rememberImport("r-otro", 5)
        val vm = ImporterViewModel(ownerClientId = null)
        assertTrue(vm.ui.value.needsReview)
        assertTrue(vm.ui.value.errorMessage!!.contains("otro cliente"))
        // Every action below must be refused: none may reach the panel, and the stored key, its
        // owner and the review state must stay as they were.
        vm.begin(Provider.GOOGLE)
        vm.loadFile("""[{"igg_id":"111","credentials":{}}]""")
        vm.importFile()
        vm.reset()
        vm.reconcile()
        // Gives any work these calls might launch 300 ms of main-looper time before checking that
        // no request was recorded.
        idle(ms = 300)
        assertTrue(panel.requests.isEmpty())
        assertEquals("r-otro", AppPreferences.pendingImport)
        assertEquals(5L, AppPreferences.pendingImportOwner)
        assertTrue(vm.ui.value.needsReview)
    }

    @Test
    fun uncertainResultsKeepTheirKeyUntilTheResultIsConfirmed() {
        // This status answer reports a saved, terminal result; both reconcile and the provider
        // finish later read it.
        panel.on("GET", "api/account/import/status") { ok("""{"message":"ok","terminal":true,"saved":true,"igg_id":"222"}""") }
        // File import: a definite failure frees its key and goes on; an uncertain one stops and keeps it.
        panel.on("POST", "api/account/import") { req ->
            if (bodyOf(req)["igg_id"]!!.jsonPrimitive.content == "111") json(400, """{"error":"Credenciales caducadas"}""")
            else json(502, """{"error":"Pasarela"}""")
        }
        // Owner 7 is the id the kept key must be stored under.
        val vm = ImporterViewModel(ownerClientId = 7)
        vm.loadFile("""[{"igg_id":"111","credentials":{}},{"igg_id":"222","credentials":{}},{"igg_id":"333","credentials":{}}]""")
        // Trace: 111 gets a 400, its key is released and the import moves on. 222 gets a 502, so
        // the import halts with needsReview set, and 333 is never posted.
        vm.importFile()
        waitFor { vm.ui.value.needsReview }
        val sent = panel.calls("POST", "api/account/import").map { panel.bodyOf(it) }
        assertEquals(listOf("111", "222"), sent.map { it["igg_id"]!!.jsonPrimitive.content })
        // The stored pending key is the request_id sent with 222, not the one sent with 111.
        assertEquals(sent[1]["request_id"]!!.jsonPrimitive.content, AppPreferences.pendingImport)
        assertEquals(7L, AppPreferences.pendingImportOwner)
        // While a key is kept, starting a provider link must not post a login start.
        vm.begin(Provider.GOOGLE)
        idle(ms = 200)
        assertTrue(panel.calls("POST", "api/mobile-login/start").isEmpty())
        // "Consultar resultado" follows the kept key and releases it once saved.
        vm.reconcile()
        waitFor { vm.ui.value.saved }
        // The single status query carries exactly the kept key as its request_id.
        assertEquals(sent[1]["request_id"]!!.jsonPrimitive.content,
            panel.calls("GET", "api/account/import/status").single().requestUrl!!.queryParameter("request_id"))
        assertNull(AppPreferences.pendingImport)

        // Provider link: an uncertain finish follows the request_id the start handed out.
        panel.on("POST", "api/mobile-login/start") { ok("""{"id":"a2","auth_url":"https://auth.test/igg","request_id":"r-start"}""") }
        panel.on("POST", "api/mobile-login/finish") { json(504, """{"error":"Tiempo agotado"}""") }
        // This is a fresh view model with the default owner. The finish will time out with a 504,
        // so it must follow the request_id that the start response handed out.
        val link = ImporterViewModel()
        link.begin(Provider.IGG)
        waitFor { link.ui.value.iggWebView }
        // Finishing attempt a2 with a result address posts to the finish endpoint, which answers
        // 504.
        link.finish("a2", "https://account.igg.com/embed/result?t=1")
        waitFor { link.ui.value.saved }
        // last() is used because the earlier reconcile already made one status call.
        assertEquals("r-start", panel.calls("GET", "api/account/import/status").last().requestUrl!!.queryParameter("request_id"))
        assertNull(AppPreferences.pendingImport)
    }

    @Test
    fun googleLoopbackAnswersTheRedirectTimesOutAndFreesItsPort(): Unit = runBlocking {
        val base = "http://127.0.0.1:${GoogleLoopback.PORT}"
        // await blocks in accept(), so it runs on the IO dispatcher, which leaves runBlocking's
        // thread free to send the requests through loopbackGet.
        val first = async(Dispatchers.IO) { GoogleLoopback.await(5_000) }
        // A request without code= or error= gets an empty page and the wait goes on.
        assertFalse(loopbackGet("/favicon.ico").contains("Listo"))
        assertTrue(loopbackGet("/?code=g1&state=a1").contains("Listo"))
        // The wait resolves to the whole redirect address, scheme, host and port included, ready
        // to hand on as a final URL.
        assertEquals("$base/?code=g1&state=a1", first.await())
        val second = async(Dispatchers.IO) { GoogleLoopback.await(5_000) }
        loopbackGet("/?error=access_denied&state=a1")
        assertEquals("$base/?error=access_denied&state=a1", second.await())
        // When nothing arrives within 300 ms, the wait returns null.
        assertNull(GoogleLoopback.await(300))
        // Cancelling a wait blocked in accept() closes its socket, so the port can be bound again.
        val third = launch(Dispatchers.IO) { GoogleLoopback.await() }
        var tries = 0
        // Tries up to 100 plain connections, 50 ms apart, until one succeeds, which shows the
        // third wait has bound the port.
        while (runCatching { Socket("127.0.0.1", GoogleLoopback.PORT).close() }.isFailure && tries++ < 100) Thread.sleep(50)
        third.cancelAndJoin()
        val loopback = InetAddress.getByName("127.0.0.1")
        // A port held by someone else ends the wait with null (the pasted address is the way on).
        ServerSocket(GoogleLoopback.PORT, 1, loopback).use { assertNull(GoogleLoopback.await(5_000)) }
    }

    @Test
    fun iggResultCatcherTakesOnlyTheExactResultAddress() {
        // The WebView exists only to be passed as the first argument of shouldOverrideUrlLoading.
        val web = WebView(RuntimeEnvironment.getApplication())
        val caught = mutableListOf<String>()
        // The callback appends each caught address, so caught keeps the order in which results
        // were taken.
        val catcher = IggResultCatcher { caught += it }
        val taken = listOf("account.igg.com", "accounts.igg.com", "passport.igg.com")
            .map { "https://$it/embed/result?token=t1" }
        // On all three hosts, an https address on exactly /embed/result is intercepted (true) and
        // passed to the callback.
        for (url in taken) assertTrue(url, catcher.shouldOverrideUrlLoading(web, webRequest(url)))
        assertEquals(taken, caught)
        // Refused here: plain http, a trailing slash, another path, a subdomain of an accepted
        // host, and an accepted host used as the prefix of another domain.
        for (url in listOf(
            "http://account.igg.com/embed/result?token=t1",
            "https://account.igg.com/embed/result/",
            "https://account.igg.com/embed/login",
            "https://evil.account.igg.com/embed/result",
            "https://account.igg.com.evil.test/embed/result",
        )) assertFalse(url, catcher.shouldOverrideUrlLoading(web, webRequest(url)))
        // None of the refused addresses reached the callback.
        assertEquals(3, caught.size)
    }
}
