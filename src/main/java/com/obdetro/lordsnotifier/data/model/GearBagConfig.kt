package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.Serializable

/** Equipos, forja y mochila. */
@Serializable
data class GearBagConfig(
    val autoForgeEnabled: Boolean = false
)
