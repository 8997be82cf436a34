package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.Serializable

/**
 * Configuración de las tareas de daily.
 * Cada campo indica si la subtarea está activa; por defecto todas lo están.
 */
@Serializable
data class DailyTasksConfig(
    val autoHelpEnabled: Boolean = true,
    val autoGiftsEnabled: Boolean = true,
    val territoryQuestsEnabled: Boolean = true,
    val guildQuestsEnabled: Boolean = true,
    val treasureTrove30Days: Boolean = true,
    val autoFamiliars: Boolean = true,
    val dailyMysteryChest: Boolean = true,
    val vipDailyChest: Boolean = true
)
