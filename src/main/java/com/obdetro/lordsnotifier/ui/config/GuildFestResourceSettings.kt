/*
 * Shows the guild fest settings as switch rows and numeric fields. Each one reads its current
 * value from BotConfigUiState by key and reports every edit through change as a key and
 * JsonPrimitive pair, without changing state itself. Switches read booleans, and a value that is
 * missing or unreadable shows as off. Number fields read integers, show 0 when the value is
 * missing or unreadable, and clamp typed input with gfBoundedNumber to the field's maximum.
 */
package com.obdetro.lordsnotifier.ui.config

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.obdetro.lordsnotifier.ui.components.SettingSwitchRow
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Emits its dividers, headings and fields with no layout of its own, so they are arranged by
 * whatever container the caller invokes it from.
 */
@Composable
fun GuildFestResourceSettings(
    state: BotConfigUiState,
    change: (String, JsonElement) -> Unit,
) {
    HorizontalDivider(color = ObsidianCardBorder)
    Text("Objetivo e intentos", style = MaterialTheme.typography.titleSmall, color = CyanAccent, fontWeight = FontWeight.Bold)
    // Typed values above 20 are clamped, so entering 35 stores 20.
    numberSetting(state, change, "guildfest_completed_target", "Meta de misiones cobradas (0 = todas)", 20)
    toggleSetting(
        change, state, "guildfest_buy_attempts_enabled",
        "Comprar intentos extra con gemas",
        "Sólo tras agotar los gratuitos y encontrar una misión viable. Requiere tu consentimiento y presupuesto.",
    )
    numberSetting(state, change, "guildfest_buy_max_attempts", "Máximo de intentos extra por evento", 7)
    // A per-field maximum only bounds new input; entering 250000 here stores 100000.
    numberSetting(state, change, "guildfest_buy_max_gems", "Gemas por intento, como máximo", 100_000)
    Text("Gemas por evento", style = MaterialTheme.typography.titleSmall, color = CyanAccent, fontWeight = FontWeight.Bold)
    Text(
        "Intentos e investigaciones comparten este presupuesto. Cero impide gastar. Las operaciones sin confirmar mantienen su reserva.",
        style = MaterialTheme.typography.bodyMedium,
        color = TextSecondary,
    )
    numberSetting(state, change, "guildfest_event_gem_budget", "Presupuesto total de gemas por evento", 100_000)
    toggleSetting(
        change, state, "guildfest_gem_spending_consent",
        "Autorizo gastar gemas hasta este límite",
        "No activa por sí solo ninguna misión ni modifica tus reservas.",
    )
    toggleSetting(
        change, state, "guildfest_research_gems_enabled",
        "Gemas para investigar: T4 → pacto 4 → T5",
        "Sólo acelera una investigación en curso del siguiente objetivo de tu plan, durante una misión de gasto de gemas.",
    )

    Text("Objetos y recursos", style = MaterialTheme.typography.titleSmall, color = CyanAccent, fontWeight = FontWeight.Bold)
    toggleSetting(
        change, state, "artifact_guildfest_enabled", "Artefactos para misiones seleccionadas",
        "Monedas, mejoras y materiales disponibles; conserva las reservas del módulo Artefactos.",
    )
    toggleSetting(
        change, state, "guildfest_stars_enabled", "Estrellas Sagradas para FDG",
        "Sólo en misiones seleccionadas y sobre tu reserva de Estrellas Sagradas.",
    )
    toggleSetting(
        change, state, "guildfest_hell_resources_enabled", "Fase 3 de Infierno para FDG",
        "Usa aceleradores de entrenamiento o investigación cuando el evento actual y los recursos disponibles permitan cumplirla.",
    )
    Text(
        "Magnate usa la autorización y las reservas de su propio módulo. Las misiones de guardianes o clasificaciones aleatorias siguen siendo manuales. Elegir una misión no garantiza que haya objetos suficientes.",
        style = MaterialTheme.typography.bodyMedium,
        color = TextSecondary,
    )
    HorizontalDivider(color = ObsidianCardBorder)
    Text("Límites de aceleradores", style = MaterialTheme.typography.titleSmall, color = CyanAccent)
    // No max is passed, so the bound is Int.MAX_VALUE; typing 999999999999 stores 2147483647.
    numberSetting(state, change, "guildfest_speedup_mission_minutes", "Minutos máximos por misión")
    numberSetting(state, change, "guildfest_speedup_daily_minutes", "Minutos máximos por día")
    numberSetting(state, change, "guildfest_speedup_reserve_minutes", "Reserva de aceleradores (minutos)")
    Text("Renovación de misiones diarias", style = MaterialTheme.typography.titleSmall, color = CyanAccent)
    // Builds keys from each prefix, so the admin pass writes guildfest_admin_reset_enabled and the
    // guild pass writes guildfest_guild_reset_mission_max, and so on, with admin rows shown first.
    listOf("admin" to "Admin", "guild" to "Gremio").forEach { (who, label) ->
        toggleSetting(
            change, state, "guildfest_${who}_reset_enabled", "Usar renovaciones de $label",
            "Sólo para una misión FDG elegida. Cero en el máximo permite únicamente las tandas gratuitas.",
        )
        numberSetting(state, change, "guildfest_${who}_reset_mission_max", "$label: máximo de renovaciones por misión")
        numberSetting(state, change, "guildfest_${who}_reset_daily_max", "$label: máximo de renovaciones por día")
        numberSetting(state, change, "guildfest_${who}_reset_reserve", "$label: reserva de renovaciones")
    }
    Text("Límites de monedas de gremio", style = MaterialTheme.typography.titleSmall, color = CyanAccent)
    numberSetting(state, change, "guildfest_guild_coins_mission_max", "Monedas máximas por misión")
    numberSetting(state, change, "guildfest_guild_coins_daily_max", "Monedas máximas por día")
    numberSetting(state, change, "guildfest_guild_coins_reserve", "Reserva de monedas de gremio")
    Text(
        "Los artículos permitidos de la tienda se conservan. Puedes elegirlos desde Guild Fest en la web. Los cambios sólo se aplican al pulsar Guardar.",
        style = MaterialTheme.typography.bodyMedium,
        color = TextSecondary,
    )
}

/**
 * A missing key, a non-primitive element or content that booleanOrNull cannot parse all count as
 * false, so the switch shows off.
 */
private fun BotConfigUiState.flagValue(key: String) =
    (value(key) as? JsonPrimitive)?.booleanOrNull == true

@Composable
private fun toggleSetting(
    change: (String, JsonElement) -> Unit,
    state: BotConfigUiState,
    key: String, title: String, description: String,
) {
    val enabled = state.flagValue(key)
    // Keyed on change and key, so the same lambda is reused across recompositions until either of
    // them changes.
    val onChange = remember(change, key) { { value: Boolean -> change(key, JsonPrimitive(value)) } }
    // A flip sends JsonPrimitive(true or false) right away; the shown state follows only once
    // state reflects the change.
    SettingSwitchRow(title, description, enabled, onChange)
}

@Composable
private fun numberSetting(
    state: BotConfigUiState,
    change: (String, JsonElement) -> Unit,
    key: String, title: String, max: Int = Int.MAX_VALUE,
) {
    // A missing key, a non-primitive element, or content that is not an Int, such as 2.5 or a
    // number past Int range, is shown as 0.
    val value = (state.value(key) as? JsonPrimitive)?.intOrNull ?: 0
    val onChange = remember(change, key) { { next: Int -> change(key, JsonPrimitive(next)) } }
    // max is not applied to the stored value; a stored 50 on a field capped at 20 still shows 50
    // until the user edits it.
    GfNumberSetting(title, value, max, onChange)
}

// Acepta sólo dígitos (cualquier otro carácter da 0) y acota el resultado a [0, maximum].
fun gfBoundedNumber(text: String, maximum: Int): Int {
    // Examples: "" gives 0, "12a" and "-5" give 0 because '-' is not a digit, and "150" with
    // maximum 100 gives 100.
    if (text.isEmpty()) return 0
    if (!text.all { it in '0'..'9' }) return 0
    // Parsing as Long lets a digit string above Int range clamp instead of failing, so
    // "3000000000" with maximum Int.MAX_VALUE gives 2147483647; a string beyond Long range parses
    // to null and yields 0.
    return (text.toLongOrNull() ?: 0L).coerceIn(0L, maximum.toLong()).toInt()
}

// Campo numérico: el texto se reinicia cuando cambia el valor externo y cada entrada
// se recorta a 12 caracteres y se acota a [0, max].
@Composable
private fun GfNumberSetting(title: String, value: Int, max: Int, onValueChange: (Int) -> Unit) {
    // Keying on value discards local edits whenever the incoming value differs, so the field
    // always shows what the caller last stored.
    var text by remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { raw ->
            val next = gfBoundedNumber(raw.take(12), max)
            text = next.toString()
            onValueChange(next)
        },
        label = { Text(title) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextPrimary,
            unfocusedTextColor = TextPrimary,
            focusedBorderColor = CyanAccent,
            unfocusedBorderColor = ObsidianCardBorder,
        ),
    )
}
