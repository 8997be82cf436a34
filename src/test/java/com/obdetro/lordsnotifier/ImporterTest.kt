/*
 * Drives the importer through the real Compose UI under Robolectric. Each test signs in on the
 * login screen against a TestPanel prepared by signedInClient, then opens the importer. It then
 * completes one path: the Google loopback, a pasted Facebook address, the WebView result page, a
 * picked JSON file, or a bot renewal. Results are checked from both sides. On screen, the app must
 * return to the dashboard with no pending import. On the panel, the recorded bodies and query
 * parameters of the mobile-login and import calls must match. ImporterRestartTest stores a pending
 * key before launch to show that it is followed at startup without a new login.
 */
package com.obdetro.lordsnotifier

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.obdetro.lordsnotifier.TestPanel.bodyOf
import com.obdetro.lordsnotifier.TestPanel.json
import com.obdetro.lordsnotifier.TestPanel.ok
import com.obdetro.lordsnotifier.data.local.AppPreferences
import com.obdetro.lordsnotifier.data.repository.GoogleLoopback
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CompletableFuture

/** Waits for a condition outside the composition, letting the main looper run the app's coroutines. */
private fun AndroidComposeTestRule<*, *>.idleUntil(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** A page from the app's Google loopback, asked until it listens (up to 5 s). */
internal fun loopbackGet(path: String): String {
    // Tries up to 100 times, 50 ms apart, about 5 s in all. A failed connection is swallowed by
    // runCatching and retried, while a response returns its body straight out of loopbackGet from
    // inside the lambda.
    repeat(100) {
        runCatching {
            return OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${GoogleLoopback.PORT}$path").build())
                .execute().use { it.body!!.string() }
        }
        Thread.sleep(50)
    }
    // Reached only when all 100 tries have failed.
    error("el loopback no respondió")
}

/** The panel of a signed-in client with one bot whose access must be renewed. */
private fun TestPanel.signedInClient(): TestPanel = apply {
    // Both handlers share this flag. The session check answers 401 until the login handler has
    // run, so the app starts on the login screen.
    var signedIn = false
    on("GET", "api/admin/session") {
        if (signedIn) ok("""{"authenticated":true,"name":"Ana"}""") else json(401, """{"error":"sin sesión"}""")
    }
    on("POST", "api/service/login") { signedIn = true; ok("""{"name":"Ana"}""") }
    // The single bot has access_state renew, which the renewal test acts on from the dashboard.
    on("GET", "api/home") { ok("""{"bots":[{"igg_id":"123","name":"Héroe","access_state":"renew"}]}""") }
    // The auth_url ends with the provider sent in the body, so a test can tell which provider
    // started an attempt; the Google test, for example, expects it to end in google.
    on("POST", "api/mobile-login/start") { req ->
        ok("""{"id":"a1","auth_url":"https://auth.test/${bodyOf(req)["provider"]!!.jsonPrimitive.content}"}""")
    }
    // Finish hands back request_id r1, which the app then follows on the status endpoint, and that
    // endpoint reports it saved.
    on("POST", "api/mobile-login/finish") { ok("""{"request_id":"r1"}""") }
    on("GET", "api/account/import/status") { ok("""{"message":"Listo","terminal":true,"saved":true,"igg_id":"123"}""") }
}

/** Signs in through the login screen and opens the importer from the dashboard's top bar. */
@OptIn(ExperimentalTestApi::class)
private fun AndroidComposeTestRule<*, *>.openImporter(viaTopBar: Boolean = true, wait: Boolean = viaTopBar) {
    // Each step waits up to 10 s, because the session check and the dashboard load finish
    // asynchronously.
    waitUntilAtLeastOneExists(hasText("Entrar"), 10_000)
    onNodeWithText("Teléfono, correo o usuario").performTextInput("ana")
    onNodeWithText("Contraseña").performTextInput("secreto")
    onNodeWithText("Entrar").performClick()
    waitUntilAtLeastOneExists(hasContentDescription("Añadir cuenta"), 10_000)
    // With viaTopBar = false, the helper stops on the dashboard so a test can open the importer
    // another way. wait defaults to viaTopBar; the restart test turns it off because its importer
    // can close before the title check.
    if (viaTopBar) onNodeWithContentDescription("Añadir cuenta").performClick()
    if (wait) waitUntilAtLeastOneExists(hasText("Vincular cuenta"), 10_000)
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ImporterTest {
    /**
     * Built as a field, so the handlers are in place before the rule launches MainActivity.
     */
    private val panel = TestPanel.reset().signedInClient()

    @get:Rule
    val rule = mainActivityRule()

    /**
     * Scrolls the node into view before clicking, so a button below the visible part of a
     * scrolling screen can still be pressed.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** A saved import pops the importer and the dashboard shows again. */
    private fun backOnDashboard() {
        // The Google button vanishing shows the importer has left the screen.
        rule.waitUntilDoesNotExist(hasText("Vincular con Google"), 10_000)
        rule.onNodeWithContentDescription("Añadir cuenta").assertExists()
        assertNull(AppPreferences.pendingImport)
    }

    /**
     * Takes the one finish call, checks that it names attempt a1 from the start response, and
     * returns its final_url. single() also fails the test if finish was posted more than once.
     */
    private fun finalUrl() = panel.calls("POST", "api/mobile-login/finish").single()
        .let { panel.bodyOf(it) }.also { assertEquals("a1", it["attempt_id"]!!.jsonPrimitive.content) }["final_url"]!!.jsonPrimitive.content


    @Test
    fun googleLinkCompletesWhenTheBrowserReturnsToTheLoopback() {
        rule.openImporter()
        click("Vincular con Google")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The app opens the sign-in address with an ACTION_VIEW intent, which Robolectric records
        // instead of launching a browser.
        rule.idleUntil { app.peekNextStartedActivity() != null }
        app.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://auth.test/google", it.dataString)
        }
        // The browser follows the sign-in page's redirect to the app's loopback. It asks from its own
        // thread: the loopback starts serving only once the main looper runs.
        val page = CompletableFuture.supplyAsync { loopbackGet("/?code=g1&state=a1") }
        // idleUntil keeps the main looper turning while the future waits; blocking on page.get()
        // here would keep the loopback from ever serving.
        rule.idleUntil { page.isDone }
        assertTrue(page.get().contains("Listo"))
        backOnDashboard()
        // The final URL sent to finish is the whole loopback address the browser requested.
        assertEquals("http://127.0.0.1:${GoogleLoopback.PORT}/?code=g1&state=a1", finalUrl())
        // Opening the importer from the top bar asks the panel to start the bot; the renewal test
        // expects false instead.
        assertEquals(true, panel.bodyOf(panel.calls("POST", "api/mobile-login/start").single())["start_bot"]!!.jsonPrimitive.content.toBoolean())
        // last() takes the newest status query, however many polls came before it.
        assertEquals("r1", panel.calls("GET", "api/account/import/status").last().requestUrl!!.queryParameter("request_id"))
    }

    @Test
    fun facebookLinkRefusesANonHttpAddressAndCompletesFromAPastedOne() {
        rule.openImporter()
        click("Vincular con Facebook")
        rule.waitUntilAtLeastOneExists(hasText("Dirección final"), 10_000)
        // An address without a scheme is refused on the device: a message shows and finish is
        // never posted.
        rule.onNodeWithText("Dirección final").performTextInput("www.facebook.com/connect/login_success.html?code=f1")
        click("Enviar dirección")
        rule.onNodeWithText("Pega la dirección completa (empieza por https://).").assertExists()
        assertTrue(panel.calls("POST", "api/mobile-login/finish").isEmpty())
        val pasted = "https://www.facebook.com/connect/login_success.html?code=f1"
        // The field is cleared first because performTextInput adds to the text already there.
        rule.onNodeWithText("Dirección final").performTextClearance()
        rule.onNodeWithText("Dirección final").performTextInput(pasted)
        click("Enviar dirección")
        backOnDashboard()
        assertEquals(pasted, finalUrl())
    }

    @Test
    fun iggLinkCompletesWhenTheWebViewReachesTheResultAddress() {
        rule.openImporter()
        click("Vincular con IGG Account")
        rule.waitUntilAtLeastOneExists(hasText("✕ Cerrar IGG Account"), 10_000)
        // Searches the view tree depth-first for the first WebView, since the sign-in page is an
        // Android view rather than a Compose node.
        fun View.webView(): WebView? = this as? WebView
            ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }
        val web = rule.activity.window.decorView.webView()!!
        // The WebView was given the start response's auth_url, whose provider part is igg_account.
        assertEquals("https://auth.test/igg_account", shadowOf(web).lastLoadedUrl)
        val result = "https://account.igg.com/embed/result?token=t9"
        // Calls the installed client on the UI thread, as a navigation to the result page would;
        // true means the address was intercepted.
        rule.runOnUiThread { assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, webRequest(result))) }
        backOnDashboard()
        assertEquals(result, finalUrl())
    }

    @Test
    fun fileImportListsTheValidAccountsAndImportsTheChosenOnes() {
        // Echoes the request_id the app sent, so the status query that follows must use that same
        // key.
        panel.on("POST", "api/account/import") { req -> ok("""{"request_id":${bodyOf(req)["request_id"]}}""") }
        rule.openImporter()
        val activity = rule.activity
        // Clicks the picker, takes the GET_CONTENT intent Robolectric recorded, and answers it
        // with a temp file's URI as if the user had chosen it.
        fun pick(text: String) {
            click("Elegir archivo .json")
            rule.waitForIdle()
            val file = File.createTempFile("cuentas", ".json").apply { writeText(text); deleteOnExit() }
            val asked = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, asked.action)
            // The result is delivered on the UI thread, as a real activity result would be.
            rule.runOnUiThread { shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
            rule.waitForIdle()
        }
        // An empty accounts array yields the no-valid-accounts message.
        pick("""{"accounts":[]}""")
        rule.onNodeWithText("El archivo no contiene cuentas válidas.").assertExists()
        // x9 is not a valid id and is left out; 222 takes its id from inside credentials.
        pick(
            """[{"igg_id":"111","credentials":{"token":"t1"}},{"credentials":{"igg_id":"222","token":"t2"}},
               {"igg_id":"x9","credentials":{"token":"t3"}}]"""
        )
        rule.onNodeWithText("IGG 111").assertExists()
        rule.onNodeWithText("IGG 222").assertExists()
        rule.onNodeWithText("El archivo no contiene cuentas válidas.").assertDoesNotExist()
        // Clicking 222 deselects it, so only 111 is sent, which shows that listed entries start
        // selected.
        click("IGG 222")
        click("Importar seleccionadas")
        backOnDashboard()
        val sent = panel.bodyOf(panel.calls("POST", "api/account/import").single())
        assertEquals("111", sent["igg_id"]!!.jsonPrimitive.content)
        // Credentials are forwarded as the file gave them.
        assertEquals("t1", sent["credentials"]!!.jsonObject["token"]!!.jsonPrimitive.content)
        val key = sent["request_id"]!!.jsonPrimitive.content
        // The request key is generated by the app as 32 lowercase hex digits.
        assertTrue(key.matches(Regex("[0-9a-f]{32}")))
        assertEquals(key, panel.calls("GET", "api/account/import/status").last().requestUrl!!.queryParameter("request_id"))
    }

    @Test
    fun renewalKeepsTheBotsIgg() {
        // The test stays on the dashboard, because a renewal starts from the bot's own button and
        // then a confirmation dialog.
        rule.openImporter(viaTopBar = false)
        rule.waitUntilAtLeastOneExists(hasText("Renovar acceso"), 10_000)
        click("Renovar acceso")
        // The dialog's button has the same text as the bot's button, so it is picked out by having
        // a dialog ancestor.
        rule.onNode(hasText("Renovar acceso") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntilAtLeastOneExists(hasText("IGG 123: se conservan el bot, sus ajustes y el tiempo de servicio."), 10_000)
        click("Vincular con Facebook")
        rule.waitUntilAtLeastOneExists(hasText("Dirección final"), 10_000)
        // For a renewal, the start call names the bot to renew, asks for it not to be started, and
        // carries the chosen provider.
        val start = panel.bodyOf(panel.calls("POST", "api/mobile-login/start").single())
        assertEquals(JsonPrimitive("123"), start["renew_igg"])
        assertEquals(JsonPrimitive(false), start["start_bot"])
        assertEquals(JsonPrimitive("facebook"), start["provider"])
    }
}

/** A pending import stored before the app (re)starts. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ImporterRestartTest {
    /**
     * The key is stored with no owner before the rule launches the activity, so it is already
     * there when the app starts.
     */
    private val panel = TestPanel.reset().signedInClient().also {
        AppPreferences.init(RuntimeEnvironment.getApplication())
        AppPreferences.rememberImport("r9", null)
    }

    @get:Rule
    val rule = mainActivityRule()

    @Test
    fun pendingImportIsFollowedAfterARestart() {
        // wait = false, because the importer can close as soon as the stored key is reported
        // saved.
        rule.openImporter(wait = false)
        rule.idleUntil { AppPreferences.pendingImport == null }
        rule.waitUntilDoesNotExist(hasText("Vincular con Google"), 10_000)
        // Exactly one status query is made, for r9, and no new login attempt starts.
        assertEquals(listOf("r9"), panel.calls("GET", "api/account/import/status").map { it.requestUrl!!.queryParameter("request_id") })
        assertTrue(panel.calls("POST", "api/mobile-login/start").isEmpty())
    }
}
