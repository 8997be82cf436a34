/*
 * Serializable settings whose defaults fill any JSON key that is missing. Gold use starts off.
 */
package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CargoColosseumConfig(
    val cargoShipEnabled: Boolean = true,
    val cargoShipAllowGold: Boolean = false,
    val colosseumAutoBattle: Boolean = true,
    val freeLabyrinth: Boolean = true,
    val freeTycoon: Boolean = true
)
