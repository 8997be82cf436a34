/*
 * Renders a stateless settings form for a DevelopmentTroopsConfig. Every control reads its value
 * from the passed config. Each change builds a new config with config.copy, altering one field,
 * and hands it to onConfigChange. The caller must keep the config and recompose with the new
 * value, or the control stays at its old setting. The form has two cards, one for development and
 * one for army and healing, and the army card shows its two sliders only while troop training is
 * on.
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

import com.obdetro.lordsnotifier.data.model.DevelopmentTroopsConfig
import com.obdetro.lordsnotifier.ui.components.CyberCard
import com.obdetro.lordsnotifier.ui.components.SettingSliderRow
import com.obdetro.lordsnotifier.ui.components.SettingSwitchRow
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.EmeraldAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder
import com.obdetro.lordsnotifier.ui.theme.RoseAccent
import com.obdetro.lordsnotifier.ui.theme.VioletAccent

/**
 * Each callback copies the config captured in this composition, so a change made before the caller
 * recomposes with the previous one is built without that earlier edit.
 */
@Composable
fun DevelopmentTroopsConfigTab(
    config: DevelopmentTroopsConfig,
    onConfigChange: (DevelopmentTroopsConfig) -> Unit
) {
    // spacedBy places 16dp between the two cards and adds nothing before the first or after the
    // last.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // --- Bloque Infraestructura ---
        CyberCard(borderColor = CyanAccent.copy(alpha = 0.4f)) {
            Text(
                text = "🏰 DESARROLLO (CONSTRUCCIÓN & ACADEMIA)",
                color = CyanAccent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            // Keeps the header text apart from the first switch row, because the card's own
            // spacing is not shown to add a gap.
            Spacer(modifier = Modifier.height(12.dp))

            SettingSwitchRow(
                title = "Auto-Construcción de edificios",
                subtitle = "Mejora automáticamente edificios que cumplan los requisitos",
                checked = config.autoBuildEnabled,
                onCheckedChange = { onConfigChange(config.copy(autoBuildEnabled = it)) },
                accentColor = CyanAccent
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)
            SettingSwitchRow(
                title = "Auto-Investigación en Academia",
                subtitle = "Investiga ramas de economía, militar y monstruos continuamente",
                checked = config.autoResearchEnabled,
                onCheckedChange = { onConfigChange(config.copy(autoResearchEnabled = it)) },
                accentColor = VioletAccent
            )
        }

        // --- Bloque Ejército & Salud ---
        CyberCard(borderColor = RoseAccent.copy(alpha = 0.4f)) {
            Text(
                text = "⚔️ EJÉRCITO, TROPAS & ENFERMERÍA",
                color = RoseAccent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            Spacer(modifier = Modifier.height(12.dp))

            SettingSwitchRow(
                title = "Auto-Entrenamiento de Tropas",
                subtitle = "Mantiene los cuarteles entrenando soldados 24/7",
                checked = config.autoTrainTroops,
                onCheckedChange = { onConfigChange(config.copy(autoTrainTroops = it)) },
                accentColor = RoseAccent
            )

            // Both sliders are left out of composition while training is off. Turning the switch
            // off changes only autoTrainTroops, so troopTier and batchTroopCount keep their values
            // and reappear unchanged when it is turned back on.
            if (config.autoTrainTroops) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)
                // With a range of 1 to 4 and 2 interior steps, the slider stops at 1, 2, 3 and 4.
                // Each float is stored through toInt, so 3.0f becomes tier 3, and the description
                // shows T3.
                SettingSliderRow(
                    label = "Tier de tropa objetivo",
                    value = config.troopTier.toFloat(),
                    onValueChange = { onConfigChange(config.copy(troopTier = it.toInt())) },
                    valueRange = 1f..4f,
                    steps = 2,
                    description = "Entrenar tropas de nivel T${config.troopTier}",
                    valueSuffix = " Tier (T)",
                    accentColor = RoseAccent
                )
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)
                // A range of 200 to 5000 with 24 interior steps gives 26 positions. Each position
                // is (5000 - 200) / 25 = 192 troops apart: 200, 392, 584, and so on up to 5000.
                // The value is truncated to an Int before it is copied into the config.
                SettingSliderRow(
                    label = "Tropas por lote",
                    value = config.batchTroopCount.toFloat(),
                    onValueChange = { onConfigChange(config.copy(batchTroopCount = it.toInt())) },
                    valueRange = 200f..5000f,
                    steps = 24,
                    description = "${config.batchTroopCount} soldados por orden de cuartel",
                    valueSuffix = " tropas",
                    accentColor = RoseAccent
                )
            }

            // This divider sits outside the if block, so the healing switch is separated from the
            // training switch when the sliders are hidden and from the batch slider when they are
            // shown.
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)

            SettingSwitchRow(
                title = "Auto-Curación en Enfermería",
                subtitle = "Cura tropas heridas en lotes pequeños para aprovechar ayudas de gremio",
                checked = config.autoHealInfirmary,
                onCheckedChange = { onConfigChange(config.copy(autoHealInfirmary = it)) },
                accentColor = EmeraldAccent
            )
        }
    }
}
