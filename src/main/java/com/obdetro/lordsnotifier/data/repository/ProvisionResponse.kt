/*
 * Carries the fields of a provisioning reply; only dateTo and currentExpirationDate may be null.
 */
package com.obdetro.lordsnotifier.data.repository

data class ProvisionResponse(
    val ok: Boolean,
    val iggId: String,
    val clientId: Long,
    val days: Int,
    val dateTo: String?,
    val message: String,
    val currentExpirationDate: String?,
    val applied: Boolean,
    val requestId: String,
    val clientName: String,
)
