/*
 * Renders one bot as a BotCard by binding every per-bot callback to this bot, so the card gets
 * no-argument lambdas and needs no knowledge of the Bot callbacks.
 */
package com.obdetro.lordsnotifier.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obdetro.lordsnotifier.data.model.Bot
import com.obdetro.lordsnotifier.ui.components.BotCard

/**
 * Draws one bot of the dashboard list as a BotCard.
 */
@Composable
fun LazyItemScope.BotItemContent(
    bot: Bot,
    state: DashboardUiState,
    onNavigateToConfig: (String, String) -> Unit,
    onStart: (Bot) -> Unit,
    onStop: (Bot) -> Unit,
    onResume: (Bot) -> Unit,
    onRenew: (Bot) -> Unit,
    onReviveLeader: (Bot) -> Unit,
    clientId: String?,
    nowMillis: Long
) {
    // The card is busy only when state.busyIgg equals this bot's iggId; a click passes iggId and
    // name to config navigation, and clientConnected is true whenever clientId is non-null.
    BotCard(
        bot      = bot,
        isBusy   = state.busyIgg == bot.iggId,
        onClick  = { onNavigateToConfig(bot.iggId, bot.name) },
        onStart      = { onStart(bot) },
        onStop       = { onStop(bot) },
        onResume     = { onResume(bot) },
        onRenew      = { onRenew(bot) },
        onReviveLeader = { onReviveLeader(bot) },
        clientConnected = clientId != null,
        nowMillis = nowMillis
    )
}
