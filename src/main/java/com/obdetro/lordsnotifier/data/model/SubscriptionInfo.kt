package com.obdetro.lordsnotifier.data.model

/**
 * Only primary and tone are required; secondary and badge may be null.
 */
data class SubscriptionInfo(
    val primary: String,
    val secondary: String?,
    val badge: String?,
    val tone: Tone,
)
