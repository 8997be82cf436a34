/*
 * Renders a settings tab of two bordered cards whose switch rows are bound to an EventsKvKConfig.
 * The tab keeps no state of its own: each switch reads its checked value from the passed config,
 * and a toggle calls onConfigChange with a copy that differs only in that switch's field. A change
 * therefore shows only once the caller stores that copy and passes it back in. The first card
 * holds the two KvK flags; the second holds the three hell and solo event flags.
 */
package com.obdetro.lordsnotifier.ui.config

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obdetro.lordsnotifier.data.model.EventsKvKConfig
import com.obdetro.lordsnotifier.ui.components.CyberCard
import com.obdetro.lordsnotifier.ui.components.SettingSwitchRow
import com.obdetro.lordsnotifier.ui.theme.AmberAccent
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.EmeraldAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder
import com.obdetro.lordsnotifier.ui.theme.RoseAccent
import com.obdetro.lordsnotifier.ui.theme.VioletAccent

/**
 * Stateless composable that reads config without changing it; every edit leaves through
 * onConfigChange.
 */
@Composable
fun EventsKvKConfigTab(
    config: EventsKvKConfig,
    onConfigChange: (EventsKvKConfig) -> Unit
) {
    // spacedBy(16.dp) places a fixed gap between the two cards, so no Spacer is needed between
    // them.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The border uses the accent at 40% alpha, so it is dimmer than the heading below, which
        // uses the same color at full strength.
        CyberCard(borderColor = RoseAccent.copy(alpha = 0.4f)) {
            Text(
                "⚔️ KVK (GUERRA DE REINOS) & SEGURIDAD",
                color = RoseAccent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            // A 12.dp gap separates the heading from the first switch row.
            Spacer(modifier = Modifier.height(12.dp))
            
            // The copy changes only kvkSafeMode; every other field keeps the value from the config
            // passed in.
            SettingSwitchRow(
                title = "Modo de Alta Seguridad en KvK",
                subtitle = "Refuerza escudo de 24h continuo y cancela marchas externas vulnerables",
                checked = config.kvkSafeMode,
                onCheckedChange = { onConfigChange(config.copy(kvkSafeMode = it)) },
                accentColor = RoseAccent
            )
            
            // The divider reuses the card border color, with 8.dp of padding above and below, to
            // separate rows inside a card.
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)
            
            SettingSwitchRow(
                title = "Recolección de Gemas KvK",
                subtitle = "Detecta la aparición de vetas de gemas al terminar la guerra y envía marchas rápidas",
                checked = config.autoGatherKvkGems,
                onCheckedChange = { onConfigChange(config.copy(autoGatherKvkGems = it)) },
                accentColor = CyanAccent
            )
        }

        // The second card repeats the first card's layout, with amber for both the border and the
        // heading.
        CyberCard(borderColor = AmberAccent.copy(alpha = 0.4f)) {
            Text(
                "🔥 EVENTOS DE INFIERNO & SOLO",
                color = AmberAccent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            Spacer(modifier = Modifier.height(12.dp))
            
            SettingSwitchRow(
                title = "Monitorear Eventos de Infierno",
                subtitle = "Comprueba las 3 fases del evento de infierno para coordinar puntos con el gremio",
                checked = config.trackHellEvents,
                onCheckedChange = { onConfigChange(config.copy(trackHellEvents = it)) },
                accentColor = AmberAccent
            )
            
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)
            
            // This row uses VioletAccent rather than the card's amber, so each switch's accent is
            // set per row, not by the card.
            SettingSwitchRow(
                title = "Esperar Infierno para terminar Investigaciones",
                subtitle = "No cobra investigaciones grandes hasta que el evento de infierno pida investigación",
                checked = config.waitHellForResearch,
                onCheckedChange = { onConfigChange(config.copy(waitHellForResearch = it)) },
                accentColor = VioletAccent
            )
            
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)
            
            // The last row's emerald accent is likewise independent of the card's color.
            SettingSwitchRow(
                title = "Monitorear Eventos Solo",
                subtitle = "Reclama recompensas de fase 1, 2 y 3 automáticamente",
                checked = config.trackSoloEvents,
                onCheckedChange = { onConfigChange(config.copy(trackSoloEvents = it)) },
                accentColor = EmeraldAccent
            )
        }
    }
}
