/*
 * Holds serializable automation settings for building, research, troop training and infirmary
 * healing.
 */
package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding data that omits a field uses that default.
 */
@Serializable
data class DevelopmentTroopsConfig(
    val autoBuildEnabled: Boolean = true,
    val buildPriority: String = "Por menor tiempo",
    val autoResearchEnabled: Boolean = true,
    val autoTrainTroops: Boolean = true,
    val troopTier: Int = 2,
    val batchTroopCount: Int = 1000,
    val autoHealInfirmary: Boolean = true,
    val healBatchMinutes: Int = 20 // Minutos
)
