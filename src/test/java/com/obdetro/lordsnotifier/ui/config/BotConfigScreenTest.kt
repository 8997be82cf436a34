/*
 * Drives the bot configuration screen end to end under Robolectric against a scripted panel that
 * keeps each bot's config in memory. Each test signs in through openBot, edits fields, and then
 * checks two things: the unsaved-change counter and the exact requests the panel records. The
 * config POST handler merges the posted keys into the stored config and echoes the result. A save
 * can therefore be checked both in the recorded request and in stored. Account 333 always answers
 * the config POST with 500, and the Guild Fest test uses this to get one failed bot.
 */
package com.obdetro.lordsnotifier.ui.config

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obdetro.lordsnotifier.TestPanel
import kotlinx.serialization.json.Json
import com.obdetro.lordsnotifier.mainActivityRule
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BotConfigScreenTest {
    /**
     * Only the login handler sets this. Until then the session check answers 401, so the app opens
     * on the login screen.
     */
    private var signedIn = false
    /**
     * This is the saved config every bot starts from. Hunting is off, with max level 3, mode
     * nearest and levels [1]. There are two gear queue entries, and the Guild Fest plan has one
     * take cell, for mission type 3.
     */
    private val config = Json.parseToJsonElement(
        """{"hunt_enabled":false,"hunt_max_level":3,"hunt_mode":"nearest","hunt_levels":[1],"hunt_monster_ids":[],
        "gather_enabled":true,"gather_preferred_types":[],"familiar_auto_fuse_enabled":true,"pact_tier":2,
        "colosseum_enabled":true,"colosseum_daily_attacks":3,"darknest_enabled":false,"guildfest_enabled":true,
        "guildfest_completed_target":5,"artifact_guildfest_enabled":false,"bank_enabled":true,"bank_reserve_percent":20,
        "gear_forge_enabled":false,"gear_forge_quality":3,"forge_gear_queue":[5,6],"forge_material_queue":[],
        "shield_auto_enabled":true,"guild_turf_enabled":true,
        "guildfest_plan":{"version":1,"take_enabled":true,"take":{"3":{"on":true,"min":100,"max":400,"note":"x"}},"delete":{}}}"""
    ).jsonObject
    /**
     * All three ids start from the same immutable object. A save replaces the entry for its own id
     * only, so the other bots keep the base config.
     */
    private val stored = mutableMapOf("111" to config, "222" to config, "333" to config)

    private val panel = TestPanel.reset().apply {
        // Reads account_id from the query string, which every handler that uses it expects to be
        // present.
        val igg = { r: RecordedRequest -> r.requestUrl!!.queryParameter("account_id")!! }
        on("GET", "api/admin/session") {
            if (signedIn) ok("""{"authenticated":true,"administrator":false,"name":"Ana","id":1}""")
            else json(401, """{"error":"sin sesión"}""")
        }
        on("POST", "api/service/login") { signedIn = true; ok("""{"name":"Ana"}""") }
        on("GET", "api/home") {
            ok("""{"bots":[""" + listOf("111" to "Bot Uno", "222" to "Bot Dos", "333" to "Bot Tres").joinToString(",") {
                """{"igg_id":"${it.first}","name":"${it.second}","running":true,"connection_state":"online"}"""
            } + "]}")
        }
        // Answers the stored config for the requested bot, so a reload after a save shows the
        // merged values.
        on("GET", "api/config") { ok(stored[igg(it)].toString()) }
        // Keys in the posted body override stored ones, because the right side of the map sum
        // wins. The result is stored and echoed back. Example: posting hunt_max_level 4 gives the
        // base config with hunt_max_level 4 and nothing else changed.
        on("POST", "api/operativa/config") {
            if (igg(it) == "333") json(500, """{"error":"caído"}""")
            else ok(JsonObject(stored[igg(it)]!! + bodyOf(it)).also { c -> stored[igg(it)] = c }.toString())
        }
        // Each arena target has an index that the challenge request sends back. The monster ids
        // feed the hunt monster chips.
        on("GET", "api/operativa") {
            ok("""{"arena_targets":[{"index":0,"name":"DarkLord","power":12500000},{"index":1,"name":"Vex","power":9800000}],
                "monsters":[{"id":1,"name":"Bestia de Hielo"},{"id":2,"name":"Gárgola"},{"id":3,"name":"Reina Abeja"}]}""")
        }
        on("GET", "api/operativa/familiars") { ok("""{"familiars":[{"name":"Gryphon","level":60}]}""") }
        // Mission 3 matches the take cell already in the saved plan. Mission 7 has no cell yet,
        // and its lo 50 and hi 200 become the new cell's bounds.
        on("GET", "api/guildfest-inventory") {
            ok("""{"items":[{"id":101,"name":"Acelerador 1h","count":12}],
                "missions":[{"type":3,"name":"Cazar monstruos","auto":true,"routine":"hunt","lo":100,"hi":400,"h_lo":0,"h_hi":50},
                {"type":7,"name":"Abrir cofre de botín","auto":false,"routine":null,"lo":50,"hi":200,"h_lo":0,"h_hi":20}]}""")
        }
        on("GET", "api/bank") { ok("""{"resources":[{"name":"Comida","amount":1500000}]}""") }
        on("GET", "api/darknest-recommendations") {
            ok("""{"recommendations":[{"name":"Fortaleza oscura Nv 3","text":"Agrupar con 5 marchas"}]}""")
        }
        on("POST", "api/operativa/arena") { ok("""{"ok":true}""") }
    }

    @get:Rule
    val rule = mainActivityRule()

    /**
     * Uses a substring match and a 10-second timeout, so both partial labels and counters can be
     * awaited.
     */
    private fun wait(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000)
    /**
     * Waits for the unsaved-change counter to show n. For example, pending(2) waits for "2
     * cambio(s) sin guardar".
     */
    private fun pending(n: Int) = wait("$n cambio(s) sin guardar")
    /**
     * Scrolls the screen's lazy list until an item with this text is composed, then returns it.
     * Items off screen are not in the tree until they are scrolled to.
     */
    private fun list(text: String): SemanticsNodeInteraction =
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)).let { rule.onNodeWithText(text) }
    /**
     * Tabs sit in a scrollable row, so the title is scrolled into view before the click.
     */
    private fun tab(title: String) = rule.onNodeWithText(title).performScrollTo().performClick()

    /** Signs in through the login screen and opens Bot Uno from the dashboard. */
    private fun openBot() {
        wait("Entrar")
        rule.onNodeWithText("Teléfono, correo o usuario").performTextInput("ana")
        rule.onNodeWithText("Contraseña").performTextInput("secreto")
        rule.onNodeWithText("Entrar").performClick()
        wait("Bot Uno")
        rule.onNodeWithText("Bot Uno").performClick()
        // The config fields and the operativa monster list must both have loaded before a test
        // edits anything.
        wait("Modo de caza")
        wait("Bestia de Hielo")
    }

    @Test
    fun editsAreCountedAndSavedAsOnlyTheChangedKeys() {
        openBot()
        listOf("Cacería", "Recolección", "Familiares & Pactos", "Barco & Coliseo", "Guild Fest", "Escudo", "Mochila & Castillo")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // The first toggle is the hunting switch, which turns hunt_enabled from false to true.
        rule.onNode(isToggleable()).performClick()
        pending(1)
        list("Nivel máximo de monstruo")
        // 9 is above the field's limit of 5. The error shows and the counter stays at 1, so an
        // out-of-range draft is not counted.
        rule.onNode(hasSetTextAction() and hasText("3")).performTextReplacement("9")
        wait("Máximo 5.")
        pending(1)
        // 4 is within range and differs from the saved 3, so it counts as the second change.
        rule.onNode(hasSetTextAction() and hasText("9")).performTextReplacement("4")
        pending(2)
        list("Más cercano").performClick()
        rule.onNodeWithText("Más fuerte").performClick()
        pending(3)
        list("Nv 1").performClick() // the last level can't be removed
        // hunt_levels stays [1], so the count holds at 3.
        pending(3)
        rule.onNodeWithText("Nv 2").performClick()
        // Adding level 2 makes hunt_levels [1,2], which is the fourth change.
        pending(4)
        rule.onNodeWithText("GUARDAR").performClick()
        wait("Guardado en el panel (4 cambio(s))")
        // Exactly one save request is expected. Its body holds only the four edited keys, in this
        // order, not the whole config.
        val body = TestPanel.bodyOf(panel.calls("POST", "api/operativa/config").single())
        assertEquals("""{"hunt_enabled":true,"hunt_max_level":4,"hunt_mode":"strongest","hunt_levels":[1,2]}""", body.toString())
        // After the save the draft matches the saved config, so the counter disappears while the
        // edited values stay on screen.
        rule.onAllNodesWithText("cambio(s) sin guardar", substring = true).assertCountEquals(0)
        list("Más fuerte").assertExists()
        rule.onNode(hasSetTextAction() and hasText("4")).assertExists()
    }

    @Test
    fun discardAndBackWithChanges() {
        openBot()
        rule.onNode(isToggleable()).performClick()
        pending(1)
        rule.onNodeWithText("DESCARTAR").performClick()
        // Waits for the discard button to go away, which happens once no change is pending.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("DESCARTAR").fetchSemanticsNodes().isEmpty() }
        // Discarding restores the saved value, so the switch is off again and can be changed once
        // more.
        rule.onNode(isToggleable()).assertIsOff().performClick()
        pending(1)
        rule.onNodeWithContentDescription("Volver").performClick()
        // Choosing to keep editing keeps the draft, so the counter still reads 1.
        rule.onNodeWithText("Seguir editando").performClick()
        pending(1)
        // System back asks too, and keeps the screen open.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Seguir editando").performClick()
        pending(1)
        rule.onNodeWithContentDescription("Volver").performClick()
        rule.onNodeWithText("Descartar y salir").performClick()
        wait("Panel de bots")
        // Leaving by discarding sends nothing to the panel.
        assertTrue(panel.calls("POST", "api/operativa/config").isEmpty())
    }

    @Test
    fun panelsShowTheirDataAndTheChallengeReachesThePanel() {
        openBot()
        rule.onNodeWithText("Gárgola").performClick().assertIsNotSelected()
        pending(1)
        rule.onNodeWithText("CAZAR TODOS").performClick()
        rule.onNodeWithText("Gárgola").assertIsSelected()
        tab("Familiares & Pactos"); wait("Gryphon"); rule.onNodeWithText("Nv 60").assertExists()
        tab("Fortalezas"); wait("Fortaleza oscura Nv 3"); rule.onNodeWithText("Agrupar con 5 marchas").assertExists()
        tab("Banco"); wait("Comida")
        // The saved gear queue has two entries, shown as 2.
        tab("Equipos & Forja"); wait("Equipos en cola"); rule.onNodeWithText("2").assertExists()
        // Emptying the queues is a second pending change.
        rule.onNodeWithText("VACIAR COLAS").performClick()
        pending(2)
        list("Acelerador 1h").assertExists()
        tab("Mochila & Castillo"); wait("x12")
        tab("Barco & Coliseo"); wait("Vex")
        // The second challenge button belongs to Vex, whose index is 1. The request must therefore
        // carry target_index 1 for bot 111.
        rule.onAllNodesWithText("DESAFIAR")[1].performClick()
        wait("Desafío de Coliseo enviado")
        val challenge = panel.calls("POST", "api/operativa/arena").single()
        assertEquals("111", challenge.requestUrl!!.queryParameter("account_id"))
        assertEquals("""{"target_index":1}""", TestPanel.bodyOf(challenge).toString())
    }

    @Test
    fun guildFestPlanIsAppliedToTheOtherBots() {
        openBot()
        tab("Guild Fest")
        wait("📤 TUS OTROS BOTS")
        list("Abrir cofre de botín")
        // The second TOMAR belongs to mission 7, the one without a take cell. Taking it adds one
        // pending change to this bot's draft.
        rule.onAllNodesWithText("TOMAR")[1].performScrollTo().performClick()
        pending(1)
        list("APLICAR A OTROS BOTS").performClick()
        // Bot 222 succeeds and bot 333 gets the 500, giving one applied and one error. The open
        // bot 111 gets no request.
        wait("✅ Plan aplicado (otros bots) en 1 bot(s) · 1 con error")
        val posts = panel.calls("POST", "api/operativa/config")
        assertEquals(listOf("222", "333"), posts.map { it.requestUrl!!.queryParameter("account_id") })
        val sent = TestPanel.bodyOf(posts[0])
        // Only the Guild Fest keys are sent, so the other bots keep their own hunting and other
        // settings.
        assertEquals(setOf("guildfest_enabled", "guildfest_completed_target", "artifact_guildfest_enabled", "guildfest_plan"), sent.keys)
        val take = sent["guildfest_plan"]!!.jsonObject["take"]!!.jsonObject
        // The existing cell for type 3 keeps its note and bounds. Type 7 is added with the
        // mission's lo and hi and no note.
        assertEquals("""{"on":true,"min":100,"max":400,"note":"x"}""", take["3"].toString())
        assertEquals("""{"on":true,"min":50,"max":200}""", take["7"].toString())
        // The merged plan is what bot 222 now stores.
        assertEquals(take, stored["222"]!!["guildfest_plan"]!!.jsonObject["take"])
        // Applying the plan to other bots does not save this bot's own draft, which still counts
        // one change.
        pending(1)
    }
}
