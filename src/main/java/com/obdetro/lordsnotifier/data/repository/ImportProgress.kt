package com.obdetro.lordsnotifier.data.repository

/**
 * Progress update for an import.
 */
data class ImportProgress(
    val message: String,
    val terminal: Boolean,
    val saved: Boolean,
    val iggId: String?,
)
