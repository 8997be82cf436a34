/*
 * Immutable record of gathering settings that kotlinx.serialization can encode and decode;
 * changing a setting means making a copy.
 */
package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from decoded input take these values.
 */
@Serializable
data class GatheringConfig(
    val gatheringEnabled: Boolean = true,
    val maxMarches: Int = 4,
    val targetTileLevel: Int = 5,
    val maxDistanceTiles: Int = 15,
    val gatherFood: Boolean = true,
    val gatherStone: Boolean = true,
    val gatherWood: Boolean = true,
    val gatherOre: Boolean = true,
    val gatherGold: Boolean = true,
    val postKvkGems: Boolean = true,
    val recallWhenAttacked: Boolean = true,
)
