package com.obdetro.lordsnotifier.data.model

/**
 * Only primary and tone are required; secondary and label may be null.
 */
data class SubscriptionInfo(
    val primary: String,
    val secondary: String?,
    val label: String?,
    val tone: Tone,
)
