/*
 * Renders the resource-supply settings as a form inside one amber-bordered card and keeps no state
 * of its own. Every control reads its current value from the passed config. On any change it hands
 * a copy to onConfigChange, and that copy differs only in the touched fields. The caller must
 * store that copy and pass it back in, or the controls will keep showing the old values. All
 * controls below the master switch appear only while auto supply is enabled.
 */
package com.obdetro.lordsnotifier.ui.config

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdetro.lordsnotifier.data.model.ResourceSupplyConfig
import com.obdetro.lordsnotifier.ui.components.CyberCard
import com.obdetro.lordsnotifier.ui.components.SettingSliderRow
import com.obdetro.lordsnotifier.ui.components.SettingSwitchRow
import com.obdetro.lordsnotifier.ui.theme.AmberAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder
import com.obdetro.lordsnotifier.ui.theme.TextPrimary

/**
 * Each change is a single config.copy built from the config of the latest composition. A change
 * therefore carries forward every other field exactly as that config held it.
 */
@Composable
fun ResourceSupplyConfigTab(
    config: ResourceSupplyConfig,
    onConfigChange: (ResourceSupplyConfig) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        CyberCard(borderColor = AmberAccent.copy(alpha = 0.4f)) {
            Text(
                text = "🚚 SUMINISTRO AUTOMÁTICO A CASTILLO DESTINO",
                color = AmberAccent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.height(12.dp))

            // This master switch flips only autoSupplyEnabled. Turning it off hides the controls
            // below, but their stored values stay untouched in the config and show again when it
            // is re-enabled.
            SettingSwitchRow(
                title = "Activar suministro de excedentes",
                subtitle = "Envía automáticamente los recursos por encima de tu reserva al castillo destino",
                checked = config.autoSupplyEnabled,
                onCheckedChange = { onConfigChange(config.copy(autoSupplyEnabled = it)) },
                accentColor = AmberAccent
            )

            // Nothing below this check is composed while the flag is false. Their edit handlers
            // cannot fire then, so the other fields cannot change from this tab.
            if (config.autoSupplyEnabled) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)
                // Each keystroke sends the full new text as targetCastleName. Nothing here trims,
                // validates or rejects it, so an empty or blank name is stored as typed.
                OutlinedTextField(
                    value = config.targetCastleName,
                    onValueChange = { onConfigChange(config.copy(targetCastleName = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Castillo destino") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = AmberAccent,
                        unfocusedBorderColor = ObsidianCardBorder
                    )
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)
                
                // The slider works in Float, and toInt on the way back truncates toward zero, so a
                // value of 1799.6 is stored as 1799 seconds. The description shows the stored
                // integer, not the raw slider position.
                SettingSliderRow(
                    label = "Viaje máximo de ida",
                    value = config.maxTravelSeconds.toFloat(),
                    valueRange = 120f..1800f,
                    steps = 14,
                    valueSuffix = " seg",
                    description = "${config.maxTravelSeconds} segundos de marcha máxima",
                    accentColor = AmberAccent,
                    onValueChange = { onConfigChange(config.copy(maxTravelSeconds = it.toInt())) }
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)

                // Food reserve uses the same Float-to-Int conversion. A position of 9.75 becomes
                // 9, so the stored reserve can sit below the slider's visual position.
                SettingSliderRow(
                    label = "Reserva en castillo (Comida)",
                    value = config.retainFoodM.toFloat(),
                    valueRange = 5f..100f,
                    steps = 19,
                    valueSuffix = "M",
                    description = "Conservar al menos ${config.retainFoodM}M antes de enviar",
                    accentColor = AmberAccent,
                    onValueChange = { onConfigChange(config.copy(retainFoodM = it.toInt())) }
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)

                SettingSwitchRow(
                    title = "Enviar Comida",
                    subtitle = "Campos de cultivo",
                    checked = config.sendFood,
                    onCheckedChange = { onConfigChange(config.copy(sendFood = it)) },
                    accentColor = AmberAccent
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)

                // Grupo de materiales de construcción (Stone, Wood, Ore)
                val allConstructionSelected = config.sendStone && config.sendWood && config.sendOre
                // One switch drives three flags. It shows as checked only when stone, wood and ore
                // are all true. Toggling it writes the same value to all three. For example, stone
                // true, wood false and ore true shows unchecked, and a tap sends true, so all
                // three become true.
                SettingSwitchRow(
                    title = "Enviar Piedra, Madera y Mineral",
                    subtitle = "Recursos de construcción",
                    checked = allConstructionSelected,
                    onCheckedChange = {
                        onConfigChange(
                            config.copy(
                                sendStone = it,
                                sendWood = it,
                                sendOre = it
                            )
                        )
                    },
                    accentColor = AmberAccent
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)

                // Gold has its own independent switch that changes only sendGold. The construction
                // group switch above never touches it.
                SettingSwitchRow(
                    title = "Enviar Oro",
                    subtitle = "Desactivado por defecto para proteger reservas de oro",
                    checked = config.sendGold,
                    onCheckedChange = { onConfigChange(config.copy(sendGold = it)) },
                    accentColor = AmberAccent
                )
            }
        }
    }
}
