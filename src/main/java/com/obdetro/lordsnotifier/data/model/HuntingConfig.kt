package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.Serializable

/**
 * Configuration settings for the toggleable automatic hunting feature.
 */
@Serializable
data class HuntingConfig(
    val autoHuntEnabled: Boolean = true,
    val targetLevel: Int = 2,
    val guildFestTargetLevel: Int = 2,
    val stealDetection: Boolean = true,
    val minEnergyPercentage: Int = 20,
    val maxMarchDistance: Int = 20,
    val heroModeOptimal: Boolean = true,
    val allowStealRecovery: Boolean = false
)
