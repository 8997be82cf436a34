/*
 * Renders a settings tab for the cargo ship and colosseum options as two bordered cards of switch
 * rows. The tab holds no state of its own: each switch reads its checked value from the passed
 * config. Toggling a switch builds a copy of that config with only that one flag changed and hands
 * the copy to onConfigChange. The caller must store the copy and recompose with it, or the switch
 * snaps back to the old value. Each card's border uses its section accent at 40% alpha, while its
 * header text uses the same accent fully opaque.
 */
package com.obdetro.lordsnotifier.ui.config

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obdetro.lordsnotifier.data.model.CargoColosseumConfig
import com.obdetro.lordsnotifier.ui.components.CyberCard
import com.obdetro.lordsnotifier.ui.components.SettingSwitchRow
import com.obdetro.lordsnotifier.ui.theme.AmberAccent
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.EmeraldAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder
import com.obdetro.lordsnotifier.ui.theme.RoseAccent

/**
 * All five switches take their values from config, so the caller owns every setting shown here.
 */
@Composable
fun CargoColosseumConfigTab(
    config: CargoColosseumConfig,
    onConfigChange: (CargoColosseumConfig) -> Unit
) {
    // spacedBy(16.dp) adds the gap only between the two cards, not before the first card or after
    // the last.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        CyberCard(
            borderColor = CyanAccent.copy(alpha = 0.4f)
        ) {
            Text("🚢 BARCO DE CARGA & TRUEQUES", color = CyanAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(Modifier.height(12.dp))
            
            // The lambda copies the config from the current composition and keeps every other
            // field as it was. If two toggles arrive before a recomposition, both copies start
            // from the same snapshot, so the second one carries the first flag's old value.
            SettingSwitchRow(
                title = "Trueques automáticos en Barco",
                subtitle = "Intercambia excedentes de recursos normales por suministros en bolsa",
                checked = config.cargoShipEnabled,
                onCheckedChange = { onConfigChange(config.copy(cargoShipEnabled = it)) },
                accentColor = CyanAccent
            )
            // Dividers appear only between rows, each with 8dp above and below, so neither card
            // has a line above its first row or below its last.
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)
            // The code does not tie this flag to cargoShipEnabled. It stays switchable and keeps
            // its value even when the ship toggle is off.
            SettingSwitchRow(
                title = "Permitir pagos con Oro",
                subtitle = "Desactivado por defecto para no vaciar tus arcas de oro",
                checked = config.cargoShipAllowGold,
                onCheckedChange = { onConfigChange(config.copy(cargoShipAllowGold = it)) },
                accentColor = AmberAccent
            )
        }
        
        CyberCard(
            borderColor = RoseAccent.copy(alpha = 0.4f)
        ) {
            Text("⚔️ COLISEO & MINIJUEGOS DIARIOS", color = RoseAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(Modifier.height(12.dp))
            
            // The same copy-one-field pattern repeats for each row. Only the accent changes: rose
            // here, cyan for the labyrinth and emerald for the tycoon dice.
            SettingSwitchRow(
                title = "Batallas automáticas de Coliseo",
                subtitle = "Busca rivales de menor poder y gasta los 5 intentos para ganar gemas por hora",
                checked = config.colosseumAutoBattle,
                onCheckedChange = { onConfigChange(config.copy(colosseumAutoBattle = it)) },
                accentColor = RoseAccent
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)
            SettingSwitchRow(
                title = "Tirada gratis del Laberinto",
                subtitle = "Gasta la estrella sagrada gratuita en el monstruo diario",
                checked = config.freeLabyrinth,
                onCheckedChange = { onConfigChange(config.copy(freeLabyrinth = it)) },
                accentColor = CyanAccent
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ObsidianCardBorder)
            SettingSwitchRow(
                title = "Dado gratis del Magnate del Reino",
                subtitle = "Lanza el dado de la suerte sin costo de gemas",
                checked = config.freeTycoon,
                onCheckedChange = { onConfigChange(config.copy(freeTycoon = it)) },
                accentColor = EmeraldAccent
            )
        }
    }
}
