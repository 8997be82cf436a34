package com.obdetro.lordsnotifier.data.model

/**
 * Represents leader information and its request state.
 */
data class LeaderInfo(
    val text: String,
    val tone: Tone,
    val canRequest: Boolean,
    val requestStatus: String?
)
