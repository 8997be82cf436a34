package com.obdetro.lordsnotifier.ui.config

/** One mission's form state. */
data class GfMissionRow(
    val type: Int,
    val name: String,
    val auto: Boolean,
    val routine: String?,
    val lo: Int,
    val hi: Int,
    val hLo: Int,
    val hHi: Int,
)
