/*
 * Shared building blocks and section contents for the bot config screen. `rows` pulls object rows
 * out of a JSON payload, and PanelCard, PanelLine and PanelEmpty give the panels a common frame,
 * row layout and empty notice. The section composables read BotConfigUiState and send edits to
 * BotConfigViewModel by config key: hunt selection goes through toggleIntInList and setIntList,
 * and clearing the forge queues goes through changeMultiple. The LazyItemScope sections hand their
 * item composables a `rememberUpdatedState(state)` holder instead of the plain value.
 */
package com.obdetro.lordsnotifier.ui.config

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdetro.lordsnotifier.data.catalog.asIntList
import com.obdetro.lordsnotifier.data.model.int_
import com.obdetro.lordsnotifier.data.model.long_
import com.obdetro.lordsnotifier.data.model.str
import com.obdetro.lordsnotifier.ui.components.CyberButton
import com.obdetro.lordsnotifier.ui.components.CyberCard
import com.obdetro.lordsnotifier.ui.theme.AmberAccent
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.EmeraldAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianBg
import com.obdetro.lordsnotifier.ui.theme.ObsidianSurface
import com.obdetro.lordsnotifier.ui.theme.TextMuted
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary
import com.obdetro.lordsnotifier.ui.theme.VioletAccent
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Objects of the array [key] in a panel payload; empty when the payload or the array is missing. */
internal fun JsonObject?.rows(key: String): List<JsonObject> =
    (this?.get(key) as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/** Card with a small coloured heading, used by every section panel. */
@Composable
internal fun PanelCard(title: String, color: Color = CyanAccent, content: @Composable ColumnScope.() -> Unit) {
    // The border uses the heading colour at 40% alpha, so every card's frame matches its title.
    CyberCard(borderColor = color.copy(alpha = 0.4f)) {
        Text(title, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        Spacer(Modifier.height(8.dp))
        // Content runs in the card's ColumnScope and stacks under the heading and the 8dp gap.
        content()
    }
}

/** One row of a panel: text on the left, detail on the right. */
@Composable
internal fun PanelLine(text: String, detail: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // `weight(1f)` gives the text all the width the detail does not need, which pushes the
        // detail to the right edge.
        Text(text, color = TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(detail, color = TextSecondary, fontSize = 13.sp)
    }
}

/**
 * The notice shown when a panel's array yields no rows. Panels still draw whatever else they
 * contain after it.
 */
@Composable
internal fun PanelEmpty() = Text("Sin datos del panel todavía.", color = TextMuted, fontSize = 12.sp)

/** Cacería: monsters from `operativa.monsters`, chosen in `hunt_monster_ids` (empty = all). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun huntContent(viewModel: BotConfigViewModel, state: BotConfigUiState) {
    val monsters = state.operativa.rows("monsters")
    // Only monsters with an integer id count, kept in payload order. This list is both the "all"
    // selection and what the toggle receives.
    val allIds = monsters.mapNotNull { it.int_("id") }
    // A missing or empty stored list means every monster is selected. For example,
    // `hunt_monster_ids = []` with monster ids 3 and 5 gives `[3, 5]`, so both chips show as
    // selected.
    val selected = state.value("hunt_monster_ids")?.asIntList().orEmpty().ifEmpty { allIds }
    PanelCard("🏹 MONSTRUOS A CAZAR") {
        if (monsters.isEmpty()) PanelEmpty()
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            monsters.forEach { m ->
                val id = m.int_("id") ?: return@forEach
                // A chip is selected when its id is in the effective selection. A click passes the
                // key, the id and `allIds` to the view model.
                FilterChip(
                    selected = id in selected,
                    onClick = { viewModel.toggleIntInList("hunt_monster_ids", id, allIds) },
                    label = { Text(m.str("name") ?: "#$id") },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = CyanAccent,
                        selectedLabelColor = ObsidianBg,
                        containerColor = ObsidianSurface,
                        labelColor = TextSecondary
                    )
                )
            }
        }
        // "Hunt all" writes every id out explicitly instead of an empty list, and it only appears
        // when there are monsters.
        if (monsters.isNotEmpty()) {
            CyberButton("CAZAR TODOS", onClick = { viewModel.setIntList("hunt_monster_ids", allIds) }, compact = true)
        }
    }
}

/** Familiares & Pactos: familiars from `familiarsData.familiars`. */
@Composable
fun familyContent(state: BotConfigUiState) {
    val familiars = state.familiarsData.rows("familiars")
    PanelCard("🧙 FAMILIARES", VioletAccent) {
        if (familiars.isEmpty()) PanelEmpty()
        // A familiar with no level shows "Nv 0".
        familiars.forEach { PanelLine(it.str("name") ?: "—", "Nv ${it.int_("level") ?: 0}") }
    }
}

/** Barco & Coliseo: the Colosseum panel. */
@Composable
fun LazyItemScope.shipContent(viewModel: BotConfigViewModel, state: BotConfigUiState) {
    // `rememberUpdatedState` returns a State whose value is replaced with the newest `state` on
    // each recomposition, so a reader of the holder sees current data.
    ColosseumPanelItem(viewModel, rememberUpdatedState(state))
}

/** Fortalezas: the Darknest recommendations panel. */
@Composable
fun LazyItemScope.fortressContent(state: BotConfigUiState) {
    DarknestPanelItem(rememberUpdatedState(state))
}

/** Banco: resources from `bankData.resources`. */
@Composable
fun bankContent(state: BotConfigUiState) {
    val resources = state.bankData.rows("resources")
    PanelCard("🏦 BANCO", EmeraldAccent) {
        if (resources.isEmpty()) PanelEmpty()
        // Amounts are digit-grouped in the same way as arena power. A missing amount shows as 0.
        resources.forEach { PanelLine(it.str("name") ?: "—", "%,d".format(it.long_("amount") ?: 0L)) }
    }
}

/** Equipos & Forja / Mochila & Castillo: forge queues and the castle inventory. */
@Composable
fun LazyItemScope.extraContent(viewModel: BotConfigViewModel, state: BotConfigUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A missing queue counts as empty, and each card line shows only the number of entries.
        val gear = state.value("forge_gear_queue")?.asIntList().orEmpty()
        val materials = state.value("forge_material_queue")?.asIntList().orEmpty()
        PanelCard("⚒️ COLA DE FORJA", AmberAccent) {
            PanelLine("Equipos en cola", "${gear.size}")
            PanelLine("Materiales en cola", "${materials.size}")
            // The clear button appears only when at least one queue has entries.
            if (gear.isNotEmpty() || materials.isNotEmpty()) {
                // Both keys are set to empty arrays in a single changeMultiple call, so both
                // queues are cleared by the same change.
                CyberButton("VACIAR COLAS", onClick = {
                    viewModel.changeMultiple(
                        mapOf<String, JsonElement>(
                            "forge_gear_queue" to JsonArray(emptyList()),
                            "forge_material_queue" to JsonArray(emptyList()),
                        )
                    )
                }, compact = true)
            }
        }
        // The castle inventory sits under the forge card, 10dp apart, and gets the same kind of
        // state holder as the other item panels.
        CastleInventoryPanelItem(viewModel, rememberUpdatedState(state))
    }
}
