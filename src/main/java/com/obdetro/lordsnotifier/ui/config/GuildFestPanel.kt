/*
 * Converts the Guild Fest plan between its JSON form and the GfPlanState form model, and renders
 * the Guild Fest config panel. gfPlanState reads the plan with defaults, the editor changes a
 * copy, and toJson passes the edited fields and the source JSON to mergeGfPlan. Each edit
 * therefore round-trips through BotConfigViewModel.change under GF_PLAN_KEY. Missions come from
 * state.guildfestData, and each mission gets one chip per board, take or delete. Each chip toggles
 * a GfCellRange keyed by the mission type written as a string. The apply action collects the Guild
 * Fest keys from the saved and draft config and sends them to applyGuildFestToBots for the user's
 * other bots.
 */
package com.obdetro.lordsnotifier.ui.config

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdetro.lordsnotifier.data.model.bool
import com.obdetro.lordsnotifier.data.model.int_
import com.obdetro.lordsnotifier.data.model.str
import com.obdetro.lordsnotifier.ui.components.CyberButton
import com.obdetro.lordsnotifier.ui.components.GameAssetIcon
import com.obdetro.lordsnotifier.ui.components.SettingSwitchRow
import com.obdetro.lordsnotifier.ui.theme.AmberAccent
import com.obdetro.lordsnotifier.ui.theme.EmeraldAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianBg
import com.obdetro.lordsnotifier.ui.theme.ObsidianSurface
import com.obdetro.lordsnotifier.ui.theme.RoseAccent
import com.obdetro.lordsnotifier.ui.theme.TextMuted
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Config key holding the Guild Fest plan object. */
const val GF_PLAN_KEY = "guildfest_plan"

/** Guild Fest keys: every `guildfest_*` key plus `artifact_guildfest_enabled`. */
fun isGuildFestKey(key: String) = key.startsWith("guildfest_") || key == "artifact_guildfest_enabled"

/**
 * Reads one board as a map from mission type to range. A missing board or a non-object entry is
 * skipped, a missing on counts as off, and a missing min or max counts as 0. For example,
 * {"3":{"on":true,"min":2}} gives "3" → GfCellRange(true, 2, 0).
 */
private fun JsonObject?.cells(key: String): Map<String, GfCellRange> =
    (this?.get(key) as? JsonObject).orEmpty().mapNotNull { (type, v) ->
        (v as? JsonObject)?.let { type to GfCellRange(it.bool("on") == true, it.int_("min") ?: 0, it.int_("max") ?: 0) }
    }.toMap()

/** Reads the plan JSON into the form state; missing fields take GfPlanState's defaults. */
fun gfPlanState(plan: JsonObject?): GfPlanState {
    // Defaults come from a fresh GfPlanState. take and delete have no fallback and become empty
    // maps when the plan lacks them. original keeps the whole source object for toJson and falls
    // back to d.original only when plan is null.
    val d = GfPlanState()
    return GfPlanState(
        version = plan?.int_("version") ?: d.version,
        takeEnabled = plan?.bool("take_enabled") ?: d.takeEnabled,
        deleteEnabled = plan?.bool("delete_enabled") ?: d.deleteEnabled,
        personalFirst = plan?.bool("personal_first") ?: d.personalFirst,
        tieBreaker = plan?.str("tie_breaker") ?: d.tieBreaker,
        manualMissions = plan?.str("manual_missions") ?: d.manualMissions,
        deleteIntervalS = plan?.int_("delete_interval_s") ?: d.deleteIntervalS,
        deleteDailyLimit = plan?.int_("delete_daily_limit") ?: d.deleteDailyLimit,
        take = plan.cells("take"),
        delete = plan.cells("delete"),
        original = plan ?: d.original,
    )
}

/**
 * Writes the same on, min and max keys that cells reads, so a cell survives a round trip.
 */
private fun GfCellRange.json() =
    JsonObject(mapOf("on" to JsonPrimitive(on), "min" to JsonPrimitive(min), "max" to JsonPrimitive(max)))

/** Writes the form state back over [GfPlanState.original] with [mergeGfPlan]. */
fun GfPlanState.toJson(): JsonObject = mergeGfPlan(
    original,
    JsonObject(
        mapOf(
            "version" to JsonPrimitive(version),
            "take_enabled" to JsonPrimitive(takeEnabled),
            "delete_enabled" to JsonPrimitive(deleteEnabled),
            "personal_first" to JsonPrimitive(personalFirst),
            "tie_breaker" to JsonPrimitive(tieBreaker),
            "manual_missions" to JsonPrimitive(manualMissions),
            "delete_interval_s" to JsonPrimitive(deleteIntervalS),
            "delete_daily_limit" to JsonPrimitive(deleteDailyLimit),
            "take" to JsonObject(take.mapValues { it.value.json() }),
            "delete" to JsonObject(delete.mapValues { it.value.json() }),
        )
    )
)

/** Missions of `guildfestData.missions`. */
private fun missionRows(data: JsonObject?): List<GfMissionRow> = data.rows("missions").mapNotNull {
    // A mission without an integer type is dropped, because type is the key the plan cells use. A
    // missing name shows as a dash, and missing ranges become 0.
    GfMissionRow(
        type = it.int_("type") ?: return@mapNotNull null,
        name = it.str("name") ?: "—",
        auto = it.bool("auto") == true,
        routine = it.str("routine"),
        lo = it.int_("lo") ?: 0,
        hi = it.int_("hi") ?: 0,
        hLo = it.int_("h_lo") ?: 0,
        hHi = it.int_("h_hi") ?: 0,
    )
}

/** Guild Fest: resource settings, the mission plan and applying both to the user's other bots. */
@Composable
fun guildFestContent(viewModel: BotConfigViewModel, state: BotConfigUiState) {
    // Other bots are the user's bots minus this one, matched by iggId. An empty list disables the
    // apply button below.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val others = state.userBots.map { it.iggId }.filter { it != state.iggId }
        PanelCard("📤 TUS OTROS BOTS", EmeraldAccent) {
            Text(
                "Copia los ajustes y el plan de Guild Fest que ves aquí a tus otros ${others.size} bot(s).",
                color = TextSecondary, fontSize = 12.sp,
            )
            // Keys from both saved and draft are included, so a key present only in the draft is
            // sent too. The !! requires state.value to return a value for every such key. The
            // button is disabled while saving.
            CyberButton(
                "APLICAR A OTROS BOTS",
                onClick = {
                    val payload: Map<String, JsonElement> = (state.saved.keys + state.draft.keys)
                        .filter(::isGuildFestKey)
                        .associateWith { state.value(it)!! }
                    viewModel.applyGuildFestToBots(others, payload, "otros bots")
                },
                enabled = others.isNotEmpty() && !state.isSaving,
                compact = true,
            )
        }
        // Resource settings edit through change directly, key by key.
        PanelCard("🎉 GUILD FEST", AmberAccent) {
            GuildFestResourceSettings(state, viewModel::change)
        }
        // The plan editor sits in its own card below the resource settings.
        GuildFestPlan(viewModel, state)
    }
}

/** Plan editor: which missions the bot takes and which it deletes, per mission type. */
@Composable
private fun GuildFestPlan(viewModel: BotConfigViewModel, state: BotConfigUiState) {
    // No local copy is kept. The form shows whatever state.value holds for GF_PLAN_KEY, and a
    // value that is not an object reads as all defaults.
    val plan = gfPlanState(state.value(GF_PLAN_KEY) as? JsonObject)
    val missions = missionRows(state.guildfestData)
    // Each edit serialises the whole plan and passes it to change, not just the one field that
    // changed.
    val save = { next: GfPlanState -> viewModel.change(GF_PLAN_KEY, next.toJson()) }
    // Share of the listed missions switched on in a board.
    fun pct(cells: Map<String, GfCellRange>) =
        if (missions.isEmpty()) 0 else missions.count { cells[it.type.toString()]?.on == true } * 100 / missions.size
    // pct counts the listed missions whose cell is on, multiplies by 100 and integer-divides by
    // the mission count. For example, 2 of 3 on gives 200 / 3 = 66. Cells for missions that are
    // not listed are ignored, and no missions gives 0 instead of dividing by zero.
    val boards = listOf(
        GfBoardDef("take", pct(plan.take), "TOMAR", "Misiones a tomar", "el bot las acepta al aparecer", "guildfest/UI_act3_a_005.png", EmeraldAccent),
        GfBoardDef("delete", pct(plan.delete), "BORRAR", "Misiones a borrar", "el bot las descarta para renovar", "ui/q_03.png", RoseAccent),
    )
    PanelCard("📋 PLAN DE MISIONES", AmberAccent) {
        // Each switch saves a copy of the plan with one flag changed and every other field kept.
        SettingSwitchRow("Tomar misiones del plan", null, plan.takeEnabled, { save(plan.copy(takeEnabled = it)) })
        SettingSwitchRow("Borrar misiones marcadas", null, plan.deleteEnabled, { save(plan.copy(deleteEnabled = it)) })
        SettingSwitchRow("Primero las personales", null, plan.personalFirst, { save(plan.copy(personalFirst = it)) })
        boards.forEach { b ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                GameAssetIcon(b.iconAsset, size = 20.dp)
                Spacer(Modifier.width(6.dp))
                Text("${b.name}: ${b.pct}% · ${b.sub}", color = b.accentColor, fontSize = 12.sp)
            }
        }
        // The placeholder appears only when the data lists no missions. The board summaries above
        // still show 0%.
        if (missions.isEmpty()) PanelEmpty()
        missions.forEach { m ->
            val key = m.type.toString()
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon path is looked up from the mission name, not from its type.
                GameAssetIcon(viewModel.catalog.missionIcon(m.name), size = 24.dp)
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(m.name, color = TextPrimary, fontSize = 14.sp)
                    Text(
                        (if (m.auto) "Automática" else "Manual") + (m.routine?.let { " · $it" } ?: ""),
                        color = TextMuted, fontSize = 11.sp,
                    )
                }
                // One chip per board. take is true for the "take" board and selects which map the
                // chip reads and writes.
                boards.forEach { b ->
                    val take = b.id == "take"
                    val cells = if (take) plan.take else plan.delete
                    val cell = cells[key]
                    // A mission with no cell yet shows as unselected.
                    val on = cell?.on == true
                    // Turning a chip off keeps the cell with on set to false rather than removing
                    // it, so its min and max survive a later re-enable.
                    FilterChip(
                        selected = on,
                        onClick = {
                            // A new cell takes the mission's own range: lo–hi to take, hLo–hHi to delete.
                            val next = cell?.copy(on = !on)
                                ?: if (take) GfCellRange(true, m.lo, m.hi) else GfCellRange(true, m.hLo, m.hHi)
                            val merged = cells + (key to next)
                            save(if (take) plan.copy(take = merged) else plan.copy(delete = merged))
                        },
                        label = { Text(b.shortLabel, fontSize = 11.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = b.accentColor,
                            selectedLabelColor = ObsidianBg,
                            containerColor = ObsidianSurface,
                            labelColor = TextSecondary,
                        ),
                    )
                    // A 4dp gap follows each chip, including the last one.
                    Spacer(Modifier.width(4.dp))
                }
            }
        }
    }
}
