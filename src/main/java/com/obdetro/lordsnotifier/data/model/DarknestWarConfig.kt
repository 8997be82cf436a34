package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that omits a field falls back to that value.
 */
@Serializable
data class DarknestWarConfig(
    val darknestEnabled: Boolean = true,
    val targetLevel: Int = 5,
    val autoJoinRallies: Boolean = true, // Entrar automaticamente em ralis
    val joinWithOneTroopOnly: Boolean = false, // Enviar apenas 1 tropa
    val preferredTroopType: String = "Auto (Ótimo)", // Tipo de tropa preferido
    val maxMarchTimeMinutes: Int = 15, // Tempo máximo de marcha, em minutos
    val autoRecallOnEnemyAttack: Boolean = true // Retornar as tropas quando o inimigo atacar
)
