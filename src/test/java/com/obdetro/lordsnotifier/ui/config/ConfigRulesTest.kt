/*
 * Unit tests, run without the UI, for the rules behind the config screen. They cover how the
 * operativa catalog turns a raw config into titled sections of typed fields and how the UI state
 * derives pending changes. They also cover how a Guild Fest plan patch is merged, how numeric
 * input is bounded, and which keys saveChanges refuses to send.
 */
package com.obdetro.lordsnotifier.ui.config

import com.obdetro.lordsnotifier.TestPanel
import com.obdetro.lordsnotifier.data.catalog.FieldKind
import com.obdetro.lordsnotifier.data.catalog.OperativaCatalog
import com.obdetro.lordsnotifier.data.repository.BotRepository
import com.obdetro.lordsnotifier.data.repository.Op
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ConfigRulesTest {
    /**
     * Parses a JSON literal and requires it to be an object.
     */
    private fun obj(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun sectionsGroupKnownKeysByKindAndHideBlockedOnes() {
        // Reads the catalog asset by a path relative to the working directory, so the test must
        // run from the module folder.
        val catalog = OperativaCatalog(obj(File("src/main/assets/operativa.json").readText()))
        // The config mixes value types on purpose: string booleans and numbers, a fractional
        // number, and an unknown hunt_note key. This shows which keys produce usable fields.
        val sections = catalog.sections(obj(
            """{"hunt_levels":[1],"hunt_mode":"event","hunt_max_level":3,"hunt_enabled":true,"hunt_note":1,
            "gather_enabled":"true","gather_max_marches":"5","shield_min_hours":1.5,"guild_turf_enabled":true,
            "gear_forge_quality":3,"guildfest_completed_target":5,"guildfest_gem_spending_consent":false,
            "guildfest_enabled":true,"artifact_guildfest_enabled":false}"""
        ))
        // Recolección and Escudo have no usable field; Mochila & Castillo always closes the list.
        assertEquals(listOf("Cacería", "Guild Fest", "Equipos & Forja", "Mochila & Castillo"), sections.map { it.title })
        // In this order, the select offers three modes, the level limit is bounded 1 to 5 with a
        // help text, and the levels are chips.
        val hunt = sections[0].fields
        assertEquals(listOf("hunt_enabled", "hunt_mode", "hunt_max_level", "hunt_levels"), hunt.map { it.key })
        assertEquals(FieldKind.Toggle, hunt[0].kind)
        assertEquals(3, (hunt[1].kind as FieldKind.Select).choices.size)
        assertEquals(FieldKind.Number(1, 5), hunt[2].kind)
        assertEquals("El bot no ataca monstruos por encima de este nivel.", hunt[2].help)
        assertTrue(hunt[3].kind is FieldKind.Chips)
        // Toggles named *_enabled lead, then every field by label.
        assertEquals(
            listOf("artifact_guildfest_enabled", "guildfest_enabled", "guildfest_gem_spending_consent", "guildfest_completed_target"),
            sections[1].fields.map { it.key },
        )
        // An enum wins over the number its integer value would give.
        assertTrue(sections[2].fields.single().kind is FieldKind.Select)
    }

    @Test
    fun changesAreOnlyDraftValuesThatDifferFromSaved() {
        val s = BotConfigUiState(
            saved = mapOf("a" to JsonPrimitive(1), "b" to JsonPrimitive(true)),
            draft = mapOf("a" to JsonPrimitive(1), "b" to JsonPrimitive(false), "c" to JsonPrimitive(2)),
        )
        // "a" equals its saved value and drops out. "b" differs, and "c" is missing from saved, so
        // both count as changes.
        assertEquals(mapOf("b" to JsonPrimitive(false), "c" to JsonPrimitive(2)), s.changes)
        // value reads the draft, not the saved value.
        assertEquals(JsonPrimitive(false), s.value("b"))
    }

    @Test
    fun mergeGfPlanMergesCellsAndReplacesTheRest() {
        // Take cells merge key by key. Cell 3 takes on and min from the patch but keeps max and
        // note, cell 5 is untouched, and cell 9 is added. Other top-level keys are replaced
        // outright, even delete by an array. version stays because the patch omits it.
        val merged = mergeGfPlan(
            obj("""{"version":1,"tie_breaker":"shortest","take":{"3":{"on":true,"min":1,"max":4,"note":"x"},"5":{"on":true}},"delete":{"7":{"on":true}}}"""),
            obj("""{"tie_breaker":"longest","take":{"3":{"on":false,"min":2},"9":{"on":true}},"delete":[]}"""),
        )
        assertEquals(
            obj("""{"version":1,"tie_breaker":"longest","take":{"3":{"on":false,"min":2,"max":4,"note":"x"},"5":{"on":true},"9":{"on":true}},"delete":[]}"""),
            merged,
        )
    }

    @Test
    fun gfBoundedNumberKeepsDigitsWithinZeroAndMaximum() {
        // Worked cases: "", "12a" and "-3" give 0, and "15" stays 15. "21" is cut to the maximum
        // 20. The twelve-digit string is longer than three characters, so its maximum is 100000,
        // and it clamps there instead of overflowing.
        assertEquals(listOf(0, 0, 0, 15, 20, 100_000), listOf("", "12a", "-3", "15", "21", "999999999999").map {
            gfBoundedNumber(it, if (it.length > 3) 100_000 else 20)
        })
    }

    @Test
    fun saveChangesNeverSendsTurfOrTerritoryKeys() = runBlocking {
        // The handler echoes the posted body, so the result shows exactly what was sent.
        val panel = TestPanel.reset().apply { on("POST", "api/operativa/config") { ok(it.body.clone().readUtf8()) } }
        val repo = BotRepository()
        val r = repo.saveChanges("111", mapOf(
            "hunt_enabled" to JsonPrimitive(true), "guild_turf_enabled" to JsonPrimitive(true), "territory_war" to JsonPrimitive(1),
        ))
        // The turf and territory keys are removed before sending, leaving only hunt_enabled.
        assertEquals(Op.Ok(JsonObject(mapOf("hunt_enabled" to JsonPrimitive(true)))), r)
        assertEquals("111", panel.requests.single().requestUrl!!.queryParameter("account_id"))
        // A change set with only a blocked key fails without a request, so the request count stays
        // at 1.
        assertTrue(repo.saveChanges("111", mapOf("guild_turf_enabled" to JsonPrimitive(false))) is Op.Fail)
        assertEquals(1, panel.requests.size)
    }
}
