package com.obdetro.lordsnotifier.ui.config

import com.obdetro.lordsnotifier.data.catalog.Section
import com.obdetro.lordsnotifier.data.model.Bot
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Estado de UI de la pantalla de configuración.
 *
 * ## Modelo de edición
 * [saved] es la config guardada; [draft] son los cambios aún sin guardar (solo indica qué
 * cambió y con qué valor). [value] resuelve el valor mostrado (draft sobre saved) y
 * [changes] son los diffs pendientes (draft ≠ saved).
 *
 * ## Datos por pestaña
 * `operativa`, `familiarsData`, `guildfestData`, `bankData` y `darknestData` arrancan a null.
 */
data class BotConfigUiState(
    val iggId: String = "",
    val isLoading: Boolean = true,
    val loadError: String? = null,
    val sections: List<Section> = emptyList(),
    /** Config guardada. */
    val saved: Map<String, JsonElement> = emptyMap(),
    /** Cambios sin guardar (draft sobre saved). Vacío = nada pendiente. */
    val draft: Map<String, JsonElement> = emptyMap(),
    val operativa: JsonObject? = null,
    val familiarsData: JsonObject? = null,
    val guildfestData: JsonObject? = null,
    val bankData: JsonObject? = null,
    val darknestData: JsonObject? = null,
    /** Lista de bots del usuario; vacía por defecto. */
    val userBots: List<Bot> = emptyList(),
    val isSaving: Boolean = false,
    val message: String? = null,
    val sessionExpired: Boolean = false,
) {
    /** Valor a mostrar: el borrador si existe, si no el guardado. */
    fun value(key: String): JsonElement? = draft[key] ?: saved[key]

    /** Campos del borrador que difieren de lo guardado. */
    val changes: Map<String, JsonElement>
        get() = draft.filter { (k, v) -> saved[k] != v }
}
