/*
 * Carries one provisioning request's inputs alongside the ProvisionResponse returned for that
 * ClientItem.
 */
package com.obdetro.lordsnotifier.ui.admin

import com.obdetro.lordsnotifier.data.repository.ClientItem
import com.obdetro.lordsnotifier.data.repository.ProvisionResponse

/**
 * months is nullable, so a review can hold no month count.
 */
internal data class ProvisionReview(
    val client: ClientItem,
    val igg: String,
    val months: Int?,
    val requestId: String,
    val fingerprint: String,
    val result: ProvisionResponse
)
