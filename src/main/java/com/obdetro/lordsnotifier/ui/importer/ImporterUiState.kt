/*
 * Immutable snapshot of the importer screen, holding the renewal target, sign-in attempt and
 * address, pasted text, bots read from a file, and the progress, result and error flags.
 */
package com.obdetro.lordsnotifier.ui.importer

import com.obdetro.lordsnotifier.data.repository.Attempt

/**
 * Every field has a default, so ImporterUiState() gives the starting state: startBot on,
 * everything else empty or false.
 */
data class ImporterUiState(
    val renewIgg: String? = null,
    val startBot: Boolean = true,
    val attempt: Attempt? = null,
    val authUrl: String? = null,
    val iggWebView: Boolean = false,
    /** Manual address paste fallback visible? */
    val manualUrl: Boolean = false,
    val pasted: String = "",
    /** Bots parsed from a selected .json credentials file. */
    val fileEntries: List<FileEntry> = emptyList(),
    val working: Boolean = false,
    val info: String? = null,
    val saved: Boolean = false,
    val errorMessage: String? = null,
    val unauthorized: Boolean = false,
    val needsReview: Boolean = false,
)
