/*
 * Covers app start and sign-in against an in-memory panel. Accounts and live sessions are kept in
 * concurrent collections that the TestPanel handlers read and change. Two volatile flags let a
 * test take the panel down or drop sessions partway through a flow. Tests drive the Compose UI
 * through helpers that wait for text, find fields by label and scroll before clicking. restart()
 * closes the rule's activity and launches a fresh one, recording it so that closeRestarted()
 * closes it after each test.
 */
package com.obdetro.lordsnotifier

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.obdetro.lordsnotifier.data.local.AppPreferences
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ConcurrentHashMap

/**
 * Kept at file level and emptied by closeRestarted after each test.
 */
private val restarted = mutableListOf<ActivityScenario<MainActivity>>()

/** Closes MainActivity and starts it again from the launcher. */
fun AndroidComposeTestRule<*, *>.restart() {
    (activityRule as ActivityScenarioRule<*>).scenario.close()
    restarted += ActivityScenario.launch(MainActivity::class.java)
}

/** Closes what [restart] started, so no activity outlives its test. */
fun closeRestarted() = restarted.onEach { it.close() }.clear()

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    // A non-null code means the account must pass a second step with that code.
    private class Account(val password: String, val name: String, val admin: Boolean = false, val code: String? = null)

    // The panel: accounts by identifier, and the identifiers whose session cookie is still valid.
    private val accounts = ConcurrentHashMap(
        mapOf(
            "ana" to Account("clave-ana", "Ana"),
            "jefe" to Account("clave-jefe", "Jefe", admin = true),
            "sofia" to Account("clave-sofia", "Sofía", code = "AB12CD34EF56GH78")
        )
    )
    // Session ids are the account identifiers themselves; a cookie sid=<id> counts only while that
    // id is in this set.
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    // Both flags are volatile because the test thread changes them while the mock server's
    // handlers read them.
    @Volatile private var down = false
    @Volatile private var expireOnRead = false

    // getValue throws NoSuchElementException when the key is missing from the body.
    private fun JsonObject.s(key: String) = getValue(key).jsonPrimitive.content
    // Reads the id after sid= in the Cookie header and returns it only while that id is in
    // sessions; a request without a cookie gives null.
    private fun signedIn(req: RecordedRequest) = req.getHeader("Cookie")?.substringAfter("sid=")?.takeIf { it in sessions }
    private fun openSession(id: String): MockResponse {
        sessions += id
        // The Set-Cookie value carries the identifier as sid, which the app sends back on later
        // calls.
        return TestPanel.ok("""{"name":"${accounts.getValue(id).name}"}""").addHeader("Set-Cookie", "sid=$id; Path=/")
    }

    private val panel = TestPanel.reset().apply {
        on("GET", "api/admin/session") { req ->
            val account = signedIn(req)?.let(accounts::get)
            // down is checked first, so while it is set every session check gets a 503 whatever
            // the cookie.
            when {
                down -> json(503, """{"error":"Panel en mantenimiento"}""")
                account == null -> json(401, """{"error":"sin sesión"}""")
                else -> ok("""{"authenticated":true,"administrator":${account.admin},"name":"${account.name}","id":7}""")
            }
        }
        on("POST", "api/service/login") { req ->
            val body = bodyOf(req)
            val id = body.s("identifier")
            val account = accounts[id]
            when {
                // Example: sofia with the right password has a code, so she gets challenge
                // reto-sofia and csrf csrf-sofia instead of a cookie.
                account == null || account.password != body.s("password") -> json(401, """{"error":"Usuario o contraseña incorrectos"}""")
                account.code != null -> ok("""{"mfa_required":true,"challenge":"reto-$id","csrf":"csrf-$id"}""")
                else -> openSession(id)
            }
        }
        on("POST", "api/service/login/mfa") { req ->
            val body = bodyOf(req)
            val id = body.s("challenge").removePrefix("reto-")
            // The second step passes only if challenge, csrf and code all match the same account
            // and recovery is the string false.
            if (body.s("csrf") == "csrf-$id" && body.s("code") == accounts[id]?.code && body.s("recovery") == "false") openSession(id)
            else json(401, """{"error":"Código incorrecto"}""")
        }
        on("POST", "api/service/register") { req ->
            val body = bodyOf(req)
            // Accounts are stored under the email exactly as posted, so a later sign-in succeeds
            // only with that same string.
            accounts[body.s("email")] = Account(body.s("password"), body.s("name"))
            ok("""{"ok":true}""")
        }
        // Removes the session named by the cookie, if any, and answers 200 either way.
        on("POST", "api/service/logout") { req -> signedIn(req)?.let(sessions::remove); ok("{}") }
        on("GET", "api/home") { req ->
            if (expireOnRead) sessions.clear()
            if (signedIn(req) != null) ok("""{"bots":[]}""") else json(401, """{"error":"Sesión vencida"}""")
        }
        on("GET", "api/service/clients") { ok("""{"clients":[],"total":0,"offset":0,"page_size":20}""") }
    }

    @get:Rule
    val rule = mainActivityRule()

    @After
    fun closeActivities() = closeRestarted()

    // Waits up to 10 s for the text, then for the UI to settle.
    private fun waitFor(text: String) {
        rule.waitUntilAtLeastOneExists(hasText(text), 10_000)
        rule.waitForIdle()
    }
    // Matches only nodes with a set-text action, so a field is found by its label even when the
    // same text appears elsewhere.
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun signIn(identifier: String, password: String) {
        waitFor("¿No tienes cuenta? Regístrate")
        // Uses replacement so that a remembered identifier already in the field is overwritten,
        // not extended.
        field("Teléfono, correo o usuario").performTextReplacement(identifier)
        field("Contraseña").performTextInput(password)
        click("Entrar")
    }

    @Test
    fun startWithoutSessionShowsLogin() {
        waitFor("¿No tienes cuenta? Regístrate")
        rule.onNodeWithText("Iniciar sesión").assertExists()
        // Panel down: the splash stays with the panel's message until a retry finds it back.
        down = true
        // The relaunch makes the startup session check meet the 503.
        rule.restart()
        waitFor("Reintentar")
        rule.onNodeWithText("LordsNotifier").assertExists()
        rule.onNodeWithText("Tus bots, bajo control").assertExists()
        rule.onNodeWithText("Panel en mantenimiento").assertExists()
        // With the panel back up, the retried session check gets a 401, so the login screen shows.
        down = false
        rule.onNodeWithText("Reintentar").performClick()
        waitFor("¿No tienes cuenta? Regístrate")
    }

    @Test
    fun loginShowsItsOwnMessageWithoutRequestAndThePanelsError() {
        waitFor("Entrar")
        field("Teléfono, correo o usuario").performTextInput("ana")
        // The password is still empty, so the app refuses locally and posts no login.
        click("Entrar")
        waitFor("Ingresa tu teléfono, correo o usuario y tu contraseña.")
        assertTrue(panel.calls("POST", "api/service/login").isEmpty())
        field("Contraseña").performTextInput("mala")
        click("Entrar")
        waitFor("Usuario o contraseña incorrectos")
    }

    @Test
    fun secondStepAsksForTheCodeAndRefusesAShortOne() {
        signIn("sofia", "clave-sofia")
        waitFor("Cancelar")
        // Input is filtered: the dash and spaces are dropped, leaving 12345.
        field("Código").performTextInput("12-3 45")
        field("Código").assert(hasText("12345"))
        click("Entrar")
        // The message must appear on two nodes, and no code request may be posted, because a short
        // code is refused on the device.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Escribe el código de verificación.").fetchSemanticsNodes().size == 2 }
        assertTrue(panel.calls("POST", "api/service/login/mfa").isEmpty())
        // Letters and digits only, at most 16 of them.
        field("Código").performTextReplacement("AB12 CD34-EF56 GH78IJ")
        click("Entrar")
        waitFor("Panel de bots")
    }

    @Test
    fun adminLandsOnAdminDashboardAndClientOnDashboard() {
        signIn("jefe", "clave-jefe")
        waitFor("ADMINISTRACIÓN")
        // Signing out returns to login, where the next account signs in.
        rule.onNodeWithContentDescription("Cerrar sesión").performClick()
        signIn("ana", "clave-ana")
        waitFor("Panel de bots")
        rule.onNodeWithContentDescription("Añadir cuenta").assertExists()
    }

    @Test
    fun registeredAccountCanSignIn() {
        waitFor("¿No tienes cuenta? Regístrate")
        click("¿No tienes cuenta? Regístrate")
        waitFor("Ya tengo cuenta")
        field("Nombre").performTextInput(" Luz ")
        field("Correo").performTextInput(" Luz@Correo.PE ")
        field("Teléfono").performTextInput("999111222")
        field("Contraseña").performTextInput("clave-luz")
        click("Registrarme")
        signIn("luz@correo.pe", "clave-luz")
        waitFor("Panel de bots")
        val body = panel.bodyOf(panel.calls("POST", "api/service/register").single())
        // The registration also sends the language es.
        assertEquals(listOf("Luz", "999111222", "es"), listOf(body.s("name"), body.s("phone"), body.s("language")))
    }

    @Test
    fun rememberedIdentifierIsFilledOnNextStart() {
        // Spaces around the identifier are trimmed before it is remembered, as the field later
        // shows ana.
        signIn("  ana ", "clave-ana")
        waitFor("Panel de bots")
        // Clearing sessions makes the relaunch land on login instead of a signed-in screen.
        sessions.clear()
        rule.restart()
        waitFor("Entrar")
        field("Teléfono, correo o usuario").assert(hasText("ana"))
        // Unchecking forgets it at once, and signing in unchecked does not store it again.
        rule.onNode(isToggleable()).performClick()
        assertEquals("", AppPreferences.savedIdentifier)
        field("Contraseña").performTextInput("clave-ana")
        click("Entrar")
        waitFor("Panel de bots")
        assertEquals("", AppPreferences.savedIdentifier)
    }

    @Test
    fun logoutAndExpiredSessionReturnToLogin() {
        signIn("ana", "clave-ana")
        waitFor("Panel de bots")
        // A signed-in client starting again lands in the portal, whose sign-out leads to login.
        rule.restart()
        waitFor("Hola, Ana")
        rule.onNodeWithText("Cerrar sesión").performClick()
        waitFor("¿No tienes cuenta? Regístrate")
        // Exactly one logout call is made, and the next session check carries no cookie, so the
        // app also dropped it locally.
        assertEquals(1, panel.calls("POST", "api/service/logout").size)
        assertNull(panel.calls("GET", "api/admin/session").last().getHeader("Cookie"))
        // The panel has dropped the session by the time the dashboard reads the bots: its 401 signs out.
        expireOnRead = true
        signIn("ana", "clave-ana")
        // Idling lets the main looper carry the sign-in and the dashboard's read through.
        rule.waitUntil(10_000) { rule.waitForIdle(); panel.calls("POST", "api/service/logout").size >= 2 }
        waitFor("¿No tienes cuenta? Regístrate")
    }
}
