package com.obdetro.lordsnotifier.data.repository

/** Un intento de vinculación en curso. */
data class Attempt(
    val id: String,
    val provider: Provider,
    val authUrl: String,
    val requestId: String? = null,
)
