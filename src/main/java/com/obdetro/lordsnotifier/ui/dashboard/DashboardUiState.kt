package com.obdetro.lordsnotifier.ui.dashboard

import com.obdetro.lordsnotifier.data.model.Bot

/**
 * Defaults describe the screen before any load: no bots, not loading, not loaded, and no error.
 */
data class DashboardUiState(
    val bots: List<Bot> = emptyList(),
    val isLoading: Boolean = false,
    val loaded: Boolean = false,
    val loadError: String? = null,
    val busyIgg: String? = null,
    /** Active period filter; "ALL" by default. */
    val selectedFilter: String = "ALL",
    val snackbarMessage: String? = null,
    /** True once the session is reported as expired. */
    val sessionExpired: Boolean = false,
)
