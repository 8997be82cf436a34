/*
 * Drives the admin dashboard through MainActivity against TestPanel's fake server, signed in as an
 * administrator. A fake directory of 45 clients answers page requests with search, ordering and
 * 20-row pages, and handlers added inside a test can grow that directory or move the one bot's
 * expiration, so later requests see the change. Each test waits on visible texts, then checks what
 * the screen sent through panel.requests and panel.calls.
 */
package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.obdetro.lordsnotifier.TestPanel
import com.obdetro.lordsnotifier.mainActivityRule
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** The admin dashboard from MainActivity, signed in as the admin, against a directory of 45 clients. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AdminDashboardTest {
    private class Client(val id: Long, val name: String)

    /**
     * Named Cliente 01 to Cliente 45; copy-on-write so the create handler can append while page
     * requests read the list.
     */
    private val clients = CopyOnWriteArrayList((1..45).map { Client(it.toLong(), "Cliente %02d".format(it)) })
    /**
     * The bot's expiration as api/home reports it; a committed provision moves it to 2026-10-05.
     */
    @Volatile private var expiration = "2026-07-05"

    private val panel = TestPanel.reset().apply {
        on("GET", "api/admin/session") { ok("""{"authenticated":true,"administrator":true,"name":"Admin","id":1}""") }
        on("GET", "api/service/clients") { page(it) }
        on("GET", "api/home") {
            ok("""{"bots":[{"igg_id":"123456","name":"Rey07","running":false,"expiration_date":"$expiration"}]}""")
        }
    }

    @get:Rule val rule = mainActivityRule()

    /**
     * search and offset must be present or the handler throws. A digits-only query, including an
     * empty one since all is true on an empty string, matches an exact id or everything; any other
     * query matches by name substring.
     */
    private fun TestPanel.page(req: RecordedRequest) = req.requestUrl!!.let { u ->
        val q = u.queryParameter("search")!!
        val offset = u.queryParameter("offset")!!.toInt()
        val rows = clients.filter { if (q.all(Char::isDigit)) q.isEmpty() || it.id.toString() == q else it.name.contains(q) }
            .let { if (u.queryParameter("order") == "name") it.sortedBy(Client::name) else it.sortedByDescending(Client::id) }
        // At most 20 rows from offset, with the full match count as total: offset 40 of 45 gives 5
        // rows.
        ok("""{"clients":[${rows.drop(offset).take(20).joinToString(",") {
            """{"id":${it.id},"name":"${it.name}","username":null,"email":"c${it.id}@x.pe","phone":"","managed_accounts":0}"""
        }}],"total":${rows.size},"offset":$offset,"page_size":20}""")
    }

    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 10_000)
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Scrolls first so controls below the visible area can take the click.
     */
    private fun click(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun turnPage(text: String) {
        rule.waitUntilAtLeastOneExists(hasText(text) and isEnabled(), 10_000)
        rule.onNodeWithText(text).performClick()
    }

    private fun openDirectory() {
        waitFor("Directorio (45 clientes)")
        rule.onNodeWithText("Directorio (45 clientes)").performClick()
        waitFor("1–20 de 45")
    }

    @Test
    fun directoryPagesSearchesAndToggleOrder() {
        openDirectory()
        waitFor("Cliente 45")
        // On the first page Anterior is disabled; two Siguiente clicks reach 41–45, where
        // Siguiente is disabled.
        rule.onNodeWithText("Anterior").assertIsNotEnabled()
        turnPage("Siguiente")
        waitFor("21–40 de 45")
        waitFor("Cliente 25")
        turnPage("Siguiente")
        waitFor("41–45 de 45")
        rule.onNodeWithText("Siguiente").assertIsNotEnabled()
        turnPage("Anterior")
        waitFor("21–40 de 45")

        // Cliente 1 matches Cliente 10 to 19 by substring but not Cliente 01, so 10 clients fit on
        // one page.
        field("UUID o nombre...").performTextInput("Cliente 1")
        waitFor("Directorio (10 clientes)")
        waitFor("1–10 de 10")
        waitFor("Cliente 19")

        // The order button shows the current order; clicking switches to name order, Cliente 10
        // leads, and the new request starts again at offset 0.
        rule.onNodeWithText("Más recientes").performClick()
        waitFor("Nombre")
        waitFor("Cliente 10")
        assertEquals("name", panel.requests.last().requestUrl!!.queryParameter("order"))
        assertEquals("0", panel.requests.last().requestUrl!!.queryParameter("offset"))
    }

    @Test
    fun newClientFromDialogAppearsInDirectory() {
        panel.on("POST", "api/admin/create-client") {
            // Adds the client under the name sent, so the next directory page counts 46.
            clients += Client(46, panel.bodyOf(it)["name"]!!.jsonPrimitive.content)
            panel.ok("""{"ok":true,"id":46}""")
        }
        openDirectory()
        rule.onNodeWithText("Nuevo").performClick()
        waitFor("Nuevo cliente")
        // Padded and mixed-case input; the exact-text wait for Nueva Cuenta and the email check
        // expect both trimmed, the email also lowercased.
        field("Nombre").performTextInput(" Nueva Cuenta ")
        field("Email").performTextInput(" Nueva@Correo.PE ")
        field("Teléfono").performTextInput("999")
        field("Contraseña").performTextInput("secreta123")
        rule.onNodeWithText("Crear cliente").performClick()
        waitFor("Cliente creado.")
        waitFor("Nueva Cuenta")
        rule.onNodeWithText("Directorio (46 clientes)").assertExists()
        rule.onNodeWithText("Nuevo cliente").assertDoesNotExist()
        val body = panel.bodyOf(panel.calls("POST", "api/admin/create-client").single())
        assertEquals("nueva@correo.pe", body["email"]!!.jsonPrimitive.content)
    }

    @Test
    fun reviewThenConfirmGrantsServiceShownOnClientBots() {
        // Echoes the request id sent; only a commit, preview false, moves the bot's expiration,
        // which the client view later shows as 5 oct 2026.
        panel.on("POST", "api/admin/provision") {
            val b = panel.bodyOf(it)
            val preview = b["preview"]!!.jsonPrimitive.content == "true"
            if (!preview) expiration = "2026-10-05"
            panel.ok("""{"ok":true,"igg_id":"123456","client_id":7,"request_id":${b["request_id"]},"applied":${!preview},
                "days":92,"date_to":"2026-10-05","current_expiration_date":"2026-07-05","client_name":"Cliente 07",
                "message":"${if (preview) "Vista previa lista" else "Concesión aplicada"}"}""")
        }
        waitFor("Directorio (45 clientes)")
        field("Escriba el UUID o nombre del cliente...").performTextInput("Cliente 07")
        // The suggestion row, not the search field that also holds Cliente 07.
        rule.waitUntilAtLeastOneExists(hasText("Cliente 07") and !hasSetTextAction(), 10_000)
        rule.onNode(hasText("Cliente 07") and !hasSetTextAction()).performClick()
        waitFor("Cliente Seleccionado: Cliente 07")
        rule.onNodeWithText("Cambiar").assertExists()

        // Five digits keep review disabled; the sixth completes 123456.
        field("IGG ID de Lords Mobile *").performTextInput("12345")
        rule.onNodeWithText("Revisar o consultar resultado").performScrollTo().assertIsNotEnabled()
        field("IGG ID de Lords Mobile *").performTextInput("6")
        click("3 meses")
        click("Revisar o consultar resultado")
        waitFor("Vista previa lista")
        rule.onNodeWithText("Cliente 07 · IGG 123456 · +92 días").assertExists()
        rule.onNodeWithText("Confirmar concesión").performClick()
        waitFor("Concesión aplicada")
        rule.onNodeWithText("Confirmar concesión").assertDoesNotExist()

        // Exactly two calls, review then commit: the commit reuses the review's request_id and
        // sends the preview's current expiration as the expected one, which the review omitted.
        val (review, commit) = panel.calls("POST", "api/admin/provision").map(panel::bodyOf)
        assertEquals(review["request_id"], commit["request_id"])
        assertEquals("3", commit["months"]!!.jsonPrimitive.content)
        assertEquals("2026-07-05", commit["expected_expiration_date"]!!.jsonPrimitive.content)
        assertEquals(null, review["expected_expiration_date"])

        // The search still holds Cliente 07, so the directory counts one client.
        waitFor("Directorio (1 clientes)")
        rule.onNodeWithText("Directorio (1 clientes)").performClick()
        waitFor("Gestionar")
        rule.onNodeWithText("Gestionar").performClick()
        waitFor("VISTA DE CLIENTE")
        rule.waitUntilAtLeastOneExists(hasText("Vence el 5 oct 2026", substring = true), 10_000)
        // The client view loads home for client 7.
        assertEquals("7", panel.calls("GET", "api/home").last().requestUrl!!.queryParameter("client_id"))
        rule.onNodeWithText("Volver al panel admin").performClick()
        waitFor("ADMINISTRACIÓN")
        rule.onNodeWithText("VISTA DE CLIENTE").assertDoesNotExist()
    }

    @Test
    fun configureBotOpensImporterForThatClient() {
        openDirectory()
        // Newest first, so the first Configurar Bot belongs to Cliente 45.
        rule.onAllNodesWithText("Configurar Bot")[0].performClick()
        waitFor("Vincular cuenta")
        rule.onNodeWithText("Cliente: Cliente 45").assertExists()
    }

    @Test
    fun logoutReturnsToLogin() {
        panel.on("POST", "api/service/logout") { panel.ok("{}") }
        waitFor("ADMINISTRACIÓN")
        rule.onNodeWithContentDescription("Cerrar sesión").performClick()
        waitFor("Entrar")
        // Exactly one logout request reached the server.
        assertEquals(1, panel.calls("POST", "api/service/logout").size)
    }
}
