package com.obdetro.lordsnotifier.update

import kotlinx.serialization.Serializable

/**
 * Descriptor for one released build.
 *
 * `minSdk` defaults to 26 and `notes` to an empty string when absent.
 */
@Serializable
data class UpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val minSdk: Int = 26,
    val notes: String = ""
)
