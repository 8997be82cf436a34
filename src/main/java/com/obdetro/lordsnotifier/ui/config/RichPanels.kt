/*
 * Three composable panels turn panel payloads held in BotConfigUiState into read-only lists. Each
 * one reads a single array through `rows`, wraps its output in PanelCard, and shows PanelEmpty
 * when that array holds no objects. When a field is missing, a placeholder is shown instead of
 * dropping the row. The one exception is an arena target with no integer `index`, which is
 * skipped. Only the Colosseum panel sends anything back: its button passes the row's `index` to
 * onChallenge.
 */
package com.obdetro.lordsnotifier.ui.config

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdetro.lordsnotifier.data.catalog.OperativaCatalog
import com.obdetro.lordsnotifier.data.model.int_
import com.obdetro.lordsnotifier.data.model.long_
import com.obdetro.lordsnotifier.data.model.str
import com.obdetro.lordsnotifier.ui.components.CyberButton
import com.obdetro.lordsnotifier.ui.components.GameAssetIcon
import com.obdetro.lordsnotifier.ui.theme.AmberAccent
import com.obdetro.lordsnotifier.ui.theme.RoseAccent
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

/** Coliseo: arena targets from `operativa.arena_targets`; each can be challenged right away. */
@Composable
fun ColosseumRichPanel(state: BotConfigUiState, onChallenge: (Int) -> Unit) {
    val targets = state.operativa.rows("arena_targets")
    PanelCard("⚔️ COLISEO", RoseAccent) {
        // When there are no targets, the loop below has nothing to draw, so the empty notice is
        // the card's only content.
        if (targets.isEmpty()) PanelEmpty()
        // A target without an integer index gets no row at all, because the challenge button has
        // nothing to send for it.
        targets.forEach { t ->
            val index = t.int_("index") ?: return@forEach
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // The fallback name is 1-based, so index 0 reads "Rival 1".
                    Text(t.str("name") ?: "Rival ${index + 1}", color = TextPrimary, fontSize = 14.sp)
                    // `%,d` groups digits with the default locale's separator, so in an English
                    // locale 1234567 shows as "1,234,567". A missing power shows as 0.
                    Text("Poder %,d".format(t.long_("power") ?: 0L), color = TextSecondary, fontSize = 12.sp)
                }
                // The callback gets the `index` read from the row, not the row's position in the
                // list.
                CyberButton("DESAFIAR", onClick = { onChallenge(index) }, compact = true)
            }
        }
    }
}

/** Fortalezas: recommendations from `darknestData.recommendations`. */
@Composable
fun DarknestRichPanel(state: BotConfigUiState) {
    val recommendations = state.darknestData.rows("recommendations")
    PanelCard("🏰 RECOMENDACIONES DE FORTALEZAS", AmberAccent) {
        if (recommendations.isEmpty()) PanelEmpty()
        recommendations.forEach {
            Text(it.str("name") ?: "—", color = TextPrimary, fontSize = 14.sp)
            // The description line is drawn only when the row has a `text` string.
            it.str("text")?.let { text -> Text(text, color = TextSecondary, fontSize = 12.sp) }
        }
    }
}

/** Mochila & Castillo: items from `guildfestData.items`, with the catalog's item icons. */
@Composable
fun CastleInventoryRichPanel(state: BotConfigUiState, catalog: OperativaCatalog) {
    val items = state.guildfestData.rows("items")
    PanelCard("🎒 INVENTARIO DEL CASTILLO") {
        if (items.isEmpty()) PanelEmpty()
        items.forEach { item ->
            val id = item.int_("id")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // `id` may be null and is still passed on. When no icon comes back, only the 8dp
                // spacer comes before the line.
                catalog.itemIcon(id)?.let { GameAssetIcon(it, size = 24.dp) }
                Spacer(Modifier.width(8.dp))
                // A missing name falls back to "#<id>" and a missing count to "x0".
                PanelLine(item.str("name") ?: "#$id", "x${item.long_("count") ?: 0L}")
            }
        }
    }
}
