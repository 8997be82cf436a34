/*
 * Serializable familiar settings with defaults for missing keys. pactTier starts at 1.
 */
package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FamiliarsConfig(
    val autoFusePacts: Boolean = true,
    val pactTier: Int = 1,
    val autoTrainGym: Boolean = false,
    val autoCollectSupportSkills: Boolean = true
)
