/*
 * Settings for automatically sending resources to a named castle: a travel-time limit in seconds,
 * which resources to send, and how much food and gold to keep.
 */
package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills any field missing from the input
 * with these values.
 */
@Serializable
data class ResourceSupplyConfig(
    val autoSupplyEnabled: Boolean = false,
    val targetCastleName: String = "StorageKeep",
    val maxTravelSeconds: Int = 600, // 10 minutes default
    val sendFood: Boolean = true,
    val sendStone: Boolean = true,
    val sendWood: Boolean = true,
    val sendOre: Boolean = true,
    val sendGold: Boolean = false,
    val retainFoodM: Int = 20,
    val retainGoldM: Int = 5
)
