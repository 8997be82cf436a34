/*
 * Serializable flags with defaults for missing JSON keys. KvK safe mode and gem gathering start
 * off.
 */
package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EventsKvKConfig(
    val kvkSafeMode: Boolean = false,
    val autoGatherKvkGems: Boolean = false,
    val trackHellEvents: Boolean = true,
    val waitHellForResearch: Boolean = false,
    val trackSoloEvents: Boolean = true
)
