package com.obdetro.lordsnotifier.ui.config

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * List entry showing the Colosseum panel; challenges are forwarded to the view model.
 */
@Composable
internal fun LazyItemScope.ColosseumPanelItem(
    viewModel: BotConfigViewModel,
    state: State<BotConfigUiState>,
) {
    // Remembered per view model, so ColosseumRichPanel gets the same callback across
    // recompositions; a new view model yields a new lambda.
    val onChallenge = remember(viewModel) { { targetIndex: Int -> viewModel.challengeArena(targetIndex) } }
    ColosseumRichPanel(state.value, onChallenge)
}
