/*
 * Holds the settings for automatic shields, shelters and alert channels, with a default for every
 * field.
 */
package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.Serializable

/**
 * Since each field has a default, decoding fills in any missing ones.
 */
@Serializable
data class ShieldProtectionConfig(
    val autoShieldEnabled: Boolean = true,
    val preferredDurationHours: Int = 8,
    val shieldFromBag: Boolean = true,
    val shieldWithGems: Boolean = false,
    val autoShelterEnabled: Boolean = true,
    val shelterDurationHours: Int = 12,
    val antiRallyShelter: Boolean = true,
    val alertWhatsApp: Boolean = true,
    val alertPush: Boolean = true,
    val warnBeforeMinutes: Int = 30,
)
