package com.obdetro.lordsnotifier.ui.config

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * List entry showing the Darknest panel for the current UI state.
 */
@Composable
internal fun LazyItemScope.DarknestPanelItem(
    state: State<BotConfigUiState>,
) {
    // Reading state.value here makes this entry recompose whenever the UI state changes.
    DarknestRichPanel(state.value)
}
