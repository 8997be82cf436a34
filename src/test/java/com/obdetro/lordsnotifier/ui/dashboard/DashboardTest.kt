/*
 * Exercises the bot dashboard under Robolectric against a scripted panel whose session and bot
 * list live in test fields. Login stores a session string that the session check then returns. The
 * home handler builds the bot list from the bots map, so a test changes the map or homeCode and
 * the next reload shows it. Action handlers registered per test rewrite a bot's JSON, so every
 * state shown after an action comes from a reload. signIn waits for the opening loads to finish
 * before a test clicks anything.
 */
package com.obdetro.lordsnotifier.ui.dashboard

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.obdetro.lordsnotifier.TestPanel
import com.obdetro.lordsnotifier.mainActivityRule
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset

/** A bot as the panel sends it; a fresh reading is taken as the panel answers and flagged fresh. */
private fun botJson(igg: String, name: String, extra: String = "", fresh: Boolean = true): String {
    // The timestamp is the current time at UTC−5 in ISO offset form, so the app sees a reading
    // that was just taken. A bot that is not fresh has no last_update at all.
    val reading = if (fresh) {
        val at = OffsetDateTime.now(ZoneOffset.ofHours(-5))
        ""","last_update":"$at","reading_fresh":true"""
    } else ""
    // Extra fields are appended raw after a comma, so callers pass key-value pairs without braces.
    return """{"igg_id":"$igg","name":"$name"$reading${if (extra.isEmpty()) "" else ",$extra"}}"""
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * This is the session body for an ordinary client. The admin test replaces loginAs before
     * signing in.
     */
    private val client = """{"authenticated":true,"administrator":false,"name":"Lucía","id":7}"""
    /**
     * Null means signed out: the session check answers 401, and logout sets it back to null.
     */
    private var session: String? = null
    private var loginAs = client
    /** Bots by igg id, in list order; handlers change them as the panel would. */
    private val bots = linkedMapOf<String, String>()
    /**
     * Any code other than 200 makes the home list answer that code with an error body.
     */
    private var homeCode = 200

    private val panel = TestPanel.reset().apply {
        on("GET", "api/admin/session") { session?.let { s -> ok(s) } ?: json(401, """{"error":"sin sesión"}""") }
        on("POST", "api/service/login") { session = loginAs; ok("""{"name":"Lucía"}""") }
        on("POST", "api/service/logout") { session = null; ok("{}") }
        // The bot list is read under the map's lock and joined in insertion order.
        on("GET", "api/home") {
            if (homeCode != 200) json(homeCode, """{"error":"Sesión vencida"}""")
            else ok("""{"bots":[${synchronized(bots) { bots.values.joinToString(",") }}]}""")
        }
    }

    @get:Rule
    val rule = mainActivityRule()

    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntilAtLeastOneExists(hasText(text, substring), 10_000)

    /**
     * Also searches the unmerged tree, so text inside merged cards still counts until it is really
     * gone.
     */
    private fun waitGone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true), true).fetchSemanticsNodes().isEmpty() }

    private fun signIn(landing: String = "Panel de bots") {
        waitText("Entrar")
        rule.onNode(hasSetTextAction() and hasText("Teléfono, correo o usuario")).performTextInput("lucia")
        rule.onNode(hasSetTextAction() and hasText("Contraseña")).performTextInput("secreto")
        rule.onNodeWithText("Entrar").performClick()
        waitText(landing)
        // The screen's opening loads end first: the one-flight loader drops a reload asked during one.
        rule.waitForIdle()
        // A node with progress range info is a visible spinner. Waiting until none are left keeps
        // a test's later reload from being dropped.
        rule.waitUntil(10_000) { rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Cards and dialogs share button labels such as Pausar, so the match is limited to nodes
     * inside a dialog.
     */
    private fun dialogButton(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Panel actions name the bot by the account_id query parameter.
     */
    private fun igg(call: okhttp3.mockwebserver.RecordedRequest) = call.requestUrl!!.queryParameter("account_id")

    @Test
    fun clientSeesBotsWithTextsAndFiltersNarrowTheList() {
        // Gamma is stopped, expired three days ago, and has no fresh reading. Alfa and Beta are
        // connected, and only Beta lacks a shield.
        bots["1"] = botJson("1", "Gamma", """"running":false,"subscription_state":"expired","remaining_days":-3""", fresh = false)
        bots["2"] = botJson("2", "Alfa", """"running":true,"connection_state":"connected","shield_active":true,"plan":"monthly","remaining_days":20,"expiration_date":"2030-01-15"""")
        bots["3"] = botJson("3", "Beta", """"running":true,"connection_state":"connected","shield_active":false,"plan":"demo","remaining_days":1""")
        signIn()
        // The list shows only what fits on the small screen, so each filter is checked on its first card.
        waitText("Gamma")
        // The filter counts follow the data: three bots in all, two connected and one without a
        // shield.
        for (t in listOf("Servicio detenido", "Sin lectura confirmada", "Vencido · Vencido · Hace 3 días", "Todos (3)", "Conectados (2)", "⚠ Sin escudo (1)"))
            rule.onNodeWithText(t, useUnmergedTree = true).assertExists()

        rule.onNodeWithText("Conectados (2)").performClick()
        waitGone("Gamma")
        // The expiration date 2030-01-15 is shown as 15 ene 2030, together with its 20 remaining
        // days.
        rule.onNodeWithText("Activo · Vence el 15 ene 2030 · 20 días restantes", useUnmergedTree = true).assertExists()
        for (name in listOf("Alfa", "Beta")) {
            // Each connected card merges its name, state and reading time into one node.
            val card = hasText(name) and hasText("Conectado") and hasText("Última lectura:", substring = true)
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(card)
            rule.onNode(card).assertExists()
        }

        rule.onNodeWithText("⚠ Sin escudo (1)").performClick()
        waitGone("Alfa")
        rule.onNodeWithText("Beta", useUnmergedTree = true).assertExists()
        // A single remaining day uses the singular form.
        rule.onNodeWithText("Demo · Demo activa · 1 día restante", useUnmergedTree = true).assertExists()
    }

    @Test
    fun startPauseAndResumeChangeTheStateAfterTheReload() {
        bots["9"] = botJson("9", "Delta", """"running":false""")
        // Each action handler rewrites bot 9 as the panel would. Stop leaves it running but
        // paused.
        TestPanel.on("POST", "api/instance/start") { bots["9"] = botJson("9", "Delta", """"running":true,"connection_state":"connected""""); TestPanel.ok("{}") }
        TestPanel.on("POST", "api/instance/stop") { bots["9"] = botJson("9", "Delta", """"running":true,"connection_state":"paused""""); TestPanel.ok("{}") }
        TestPanel.on("POST", "api/resume") { bots["9"] = botJson("9", "Delta", """"running":true,"connection_state":"connected""""); TestPanel.ok("{}") }
        signIn()
        waitText("Servicio detenido")
        rule.onNodeWithText("Iniciar").performClick()
        // The connected state only appears after the reload that follows the start request.
        waitText("Conectado")
        assertEquals("9", igg(panel.calls("POST", "api/instance/start").single()))

        rule.onNodeWithText("Pausar").performClick()
        rule.waitUntilAtLeastOneExists(hasText("¿Pausar Delta?"), 10_000)
        // Pausing asks first, so nothing is sent until the dialog's button is pressed.
        assertTrue(panel.calls("POST", "api/instance/stop").isEmpty())
        dialogButton("Pausar").performClick()
        waitText("En pausa")
        assertEquals("9", igg(panel.calls("POST", "api/instance/stop").single()))

        rule.onNodeWithText("Reanudar").performClick()
        waitText("Conectado")
        assertEquals("9", igg(panel.calls("POST", "api/resume").single()))
        // Once resumed, the card offers Pausar again.
        rule.onNodeWithText("Pausar").assertExists()
    }

    @Test
    fun reviveSendsOneRequestIdAndReusesItAfterAnUncertainAnswer() {
        // The leader block with executed status and can_request makes the revive button show.
        bots["5"] = botJson("5", "Omega", """"running":true,"connection_state":"connected",""" +
            """"leader":{"status":"executed","can_request":true,"engine_ready":true}""")
        // While this is true, the revive handler drops the connection after reading the request,
        // so the app gets no clear answer.
        var lost = true
        TestPanel.on("POST", "api/operativa/leader-revive") {
            if (lost) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) else TestPanel.ok("""{"ok":true}""")
        }
        fun ids() = panel.calls("POST", "api/operativa/leader-revive").map { panel.bodyOf(it)["request_id"]!!.jsonPrimitive.content }
        signIn()
        waitText("Revivir líder")
        rule.onNodeWithText("Revivir líder").performClick()
        waitText("Sin respuesta clara del panel", substring = true)
        lost = false
        // The snackbar covers the card's buttons until it times out on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitGone("Sin respuesta clara del panel")
        rule.onNodeWithText("Revivir líder").performClick()
        waitText("Resurrección pedida", substring = true)
        // The lost attempt and the later successful one carry a single shared request_id, so the
        // panel can tell the retry is the same request.
        val first = ids()
        assertTrue(first.size >= 2)
        assertEquals(1, first.toSet().size)
        assertEquals("5", igg(panel.calls("POST", "api/operativa/leader-revive").last()))

        // After a clear answer the id is spent: the next revive is a new request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitGone("Resurrección pedida")
        rule.onNodeWithText("Revivir líder").performClick()
        // A clear answer spends the id, so the next revive must carry a new one.
        rule.waitUntil(10_000) { ids().size > first.size }
        assertNotEquals(first[0], ids().last())
    }

    @Test
    fun renewAccessAsksAndOpensTheImporterForThatBot() {
        // access_state renew makes the card offer access renewal.
        bots["555"] = botJson("555", "Eps", """"running":true,"access_state":"renew"""")
        signIn()
        waitText("Actualizar acceso")
        rule.onNodeWithText("Renovar acceso").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Actualizar acceso de Eps"), 10_000)
        dialogButton("Renovar acceso").performClick()
        // The importer opens for IGG 555, and the dashboard is no longer shown.
        waitText("IGG 555: se conservan el bot, sus ajustes y el tiempo de servicio.")
        rule.onNodeWithText("Panel de bots").assertDoesNotExist()
    }

    @Test
    fun anUnauthorizedReloadSignsOut() {
        bots["1"] = botJson("1", "Alfa", """"running":true,"connection_state":"connected"""")
        signIn()
        waitText("Alfa")
        // From here every home request answers 401, so the next reload ends the session.
        homeCode = 401
        rule.onNodeWithContentDescription("Recargar").performClick()
        waitText("Entrar")
        rule.onNodeWithText("Panel de bots").assertDoesNotExist()
        // The app calls logout exactly once and returns to the login screen.
        assertEquals(1, panel.calls("POST", "api/service/logout").size)
    }

    @Test
    fun adminClientViewShowsThatClientsBotsAndBackReturns() {
        // An administrator session lands on the client directory instead of the bot list.
        loginAs = """{"authenticated":true,"administrator":true,"name":"Root","id":1}"""
        TestPanel.on("GET", "api/service/clients") {
            TestPanel.ok("""{"clients":[{"id":7,"name":"Lucía","username":"lucia","email":"l@x.pe","phone":"1","managed_accounts":1}],"total":1,"offset":0,"page_size":20}""")
        }
        // Overrides the class handler. Without client_id it answers the admin's own bot, and with
        // one it answers that client's bot.
        TestPanel.on("GET", "api/home") {
            val own = it.requestUrl!!.queryParameter("client_id") == null
            TestPanel.ok("""{"bots":[${if (own) botJson("1", "Propio") else botJson("701", "DeLucía", """"running":true""")}]}""")
        }
        signIn(landing = "Directorio (1 clientes)")
        rule.onNodeWithText("Directorio (1 clientes)").performClick()
        waitText("Gestionar")
        rule.onNodeWithText("Gestionar").performClick()
        waitText("DeLucía")
        rule.onNodeWithText("VISTA DE CLIENTE").assertExists()
        rule.onNodeWithText("IGG 701", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("Propio", useUnmergedTree = true).assertDoesNotExist()
        // Client 7's bots are read by passing its id as client_id.
        assertTrue(panel.calls("GET", "api/home").any { it.requestUrl!!.queryParameter("client_id") == "7" })

        // Leaving the client view returns to the directory without the client banner.
        rule.onNodeWithText("Volver al panel admin").performClick()
        waitText("Directorio (1 clientes)")
        rule.onNodeWithText("VISTA DE CLIENTE").assertDoesNotExist()
    }
}
