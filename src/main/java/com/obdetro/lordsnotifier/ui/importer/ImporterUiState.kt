package com.obdetro.lordsnotifier.ui.importer

import com.obdetro.lordsnotifier.data.repository.Attempt

/**
 * Defaults describe an idle importer: nothing parsed or pasted, not working, no error, and
 * startBot on unless changed.
 */
data class ImporterUiState(
    val renewIgg: String? = null,
    val startBot: Boolean = true,
    val attempt: Attempt? = null,
    val openBrowser: String? = null,
    val showIggWebView: Boolean = false,
    /** Manual JSON paste fallback visible? */
    val pasteMode: Boolean = false,
    val pasted: String = "",
    /** Bots parsed from a selected .json credentials file. */
    val fileEntries: List<FileEntry> = emptyList(),
    val working: Boolean = false,
    val progress: String? = null,
    val done: Boolean = false,
    val error: String? = null,
    val sessionExpired: Boolean = false,
    val needsReview: Boolean = false,
)
