package com.obdetro.lordsnotifier.ui.config

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * List entry showing the castle inventory panel together with the view model's catalog.
 */
@Composable
internal fun LazyItemScope.CastleInventoryPanelItem(
    viewModel: BotConfigViewModel,
    state: State<BotConfigUiState>,
) {
    // Reading state.value here ties this entry's recomposition to every UI state change.
    CastleInventoryRichPanel(state.value, viewModel.catalog)
}
