/*
 * Shows the bots of the signed-in user, or of one client when clientId is set, as a filterable
 * list of cards that reloads every 20 s while the screen is started. DashboardScreen connects to
 * the view model: it sets the client scope, collects uiState, shows snackbar messages and turns
 * sessionExpired into a logout. It also holds which bot, if any, has a pause or access-renewal
 * dialog open. DashboardScreenContent keeps only a clock of its own; from the bot list and the
 * current time it derives the counts and the filtered list, and it reports every action back
 * through callbacks. Pause and renew go through a dialog first, while start, resume and
 * revive-leader reach the view model directly.
 */
package com.obdetro.lordsnotifier.ui.dashboard

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obdetro.lordsnotifier.data.model.Bot
import com.obdetro.lordsnotifier.ui.components.CyberButton
import com.obdetro.lordsnotifier.ui.theme.AmberAccent
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianBg
import com.obdetro.lordsnotifier.ui.theme.ObsidianCard
import com.obdetro.lordsnotifier.ui.theme.ObsidianSurface
import com.obdetro.lordsnotifier.ui.theme.RoseAccent
import com.obdetro.lordsnotifier.ui.theme.TextMuted
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary
import kotlinx.coroutines.delay

/**
 * Stateful entry point for the dashboard. When clientId is null, setClientScope is never called,
 * so loading runs under whatever scope the view model already has.
 */
@Composable
fun DashboardScreen(
    clientId: String? = null,
    clientName: String? = null,
    onNavigateToConfig: (iggId: String, name: String) -> Unit,
    onAddAccount: (existingIggId: String?) -> Unit,
    onLogout: () -> Unit,
    onBackToAdmin: (() -> Unit)? = null,
    viewModel: DashboardViewModel = viewModel()
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on clientId, so the scope is set again whenever the screen is recomposed with a
    // different client.
    LaunchedEffect(clientId) {
        if (clientId != null) viewModel.setClientScope(clientId)
    }
    LaunchedEffect(clientId, lifecycle) {
        // repeatOnLifecycle cancels this block when the screen drops below STARTED and starts it
        // again on return. Each return therefore loads at once and then every 20 s. The endless
        // loop ends only through that cancellation or when clientId changes, which restarts the
        // whole effect.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.loadBots()
            // Recarga periódica mientras la pantalla está en primer plano.
            while (true) {
                delay(20_000)
                viewModel.loadBots()
            }
        }
    }

    // Every new uiState emitted by the view model recomposes this screen and the content below it.
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Each variable holds the bot whose dialog is open, and null means no dialog is shown. These
    // use plain remember, so an open dialog does not survive a configuration change.
    var confirmStop by remember { mutableStateOf<Bot?>(null) }
    var renewAccess by remember { mutableStateOf<Bot?>(null) }

    // Keyed on the message text. showSnackbar suspends until the snackbar is dismissed or times
    // out, and only then is the message cleared. If a different message arrives first, the effect
    // restarts, which cancels the snackbar on screen and shows the new one. The same text set
    // again before clearing does not restart the effect.
    LaunchedEffect(uiState.snackbarMessage) {
        uiState.snackbarMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
            viewModel.clearSnackbar()
        }
    }

    // Runs once each time the flag turns true. The view model's logout receives onLogout, so
    // navigation away is left to that call.
    LaunchedEffect(uiState.sessionExpired) {
        if (uiState.sessionExpired) {
            viewModel.logout(onLogout)
        }
    }

    // The stop command is sent only from the confirm button. Clearing confirmStop first closes the
    // dialog whatever control then does.
    confirmStop?.let { target ->
        AlertDialog(
            onDismissRequest = { confirmStop = null },
            title = { Text("¿Pausar ${target.name}?", color = TextPrimary) },
            text = {
                Text(
                    "El bot dejará de tomar acciones, pero mantiene su estrategia. " +
                        "Podrás reanudarlo cuando quieras.",
                    color = TextSecondary
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmStop = null
                    viewModel.control(target.iggId, "stop")
                }) { Text("Pausar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmStop = null }) { Text("Cancelar") }
            },
            containerColor = ObsidianCard
        )
    }

    // Renewal passes the bot's iggId to onAddAccount, while the top bar's add action passes null.
    // This lets the same flow tell re-linking an existing account apart from adding a new one.
    renewAccess?.let { target ->
        AlertDialog(
            onDismissRequest = { renewAccess = null },
            title = { Text("Actualizar acceso de ${target.name}", color = TextPrimary) },
            text = {
                Text(
                    "IGG ${target.iggId}. Inicia sesión con el proveedor vinculado en Lords Mobile. " +
                        "Se conserva tu bot, tus ajustes y el tiempo de servicio. No necesitas PC.",
                    color = TextSecondary
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    renewAccess = null
                    onAddAccount(target.iggId)
                }) { Text("Renovar acceso") }
            },
            dismissButton = {
                TextButton(onClick = { renewAccess = null }) { Text("Cancelar") }
            },
            containerColor = ObsidianCard
        )
    }

    // Manual refresh asks for fresh = true, which the periodic polling above does not. Stop and
    // renew only open their dialogs here.
    DashboardScreenContent(
        state = uiState,
        clientId = clientId,
        clientName = clientName,
        snackbarHostState = snackbarHostState,
        onFilterSelect = viewModel::setFilter,
        onRefresh = { viewModel.loadBots(fresh = true) },
        onAddAccount = { onAddAccount(null) },
        onLogout = { viewModel.logout(onLogout) },
        onBackToAdmin = onBackToAdmin,
        onNavigateToConfig = onNavigateToConfig,
        onStart = { viewModel.control(it.iggId, "start") },
        onStop = { confirmStop = it },
        onResume = { viewModel.control(it.iggId, "resume") },
        onRenew = { renewAccess = it },
        onReviveLeader = { viewModel.reviveLeader(it.iggId) }
    )
}

/**
 * Holds no view model and no dialog state, so it can be rendered from any fixed DashboardUiState.
 * It is driven only by the state, the callbacks and its internal clock.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DashboardScreenContent(
    state: DashboardUiState,
    clientId: String? = null,
    clientName: String? = null,
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    onFilterSelect: (String) -> Unit,
    onRefresh: () -> Unit,
    onAddAccount: () -> Unit,
    onLogout: () -> Unit,
    onBackToAdmin: (() -> Unit)? = null,
    onNavigateToConfig: (iggId: String, name: String) -> Unit,
    onStart: (Bot) -> Unit,
    onStop: (Bot) -> Unit,
    onResume: (Bot) -> Unit,
    onRenew: (Bot) -> Unit,
    onReviveLeader: (Bot) -> Unit
) {
    // Reloj interno (15 s) para refrescar los estados que dependen de la hora actual.
    val nowMillis by produceState(System.currentTimeMillis(), state.bots) {
        // Ticks every 15 s so time-dependent states such as connected and shield refresh even when
        // the bot list itself has not changed. nowMillis is a key of the remembered counts and the
        // filter, so each tick recomputes them. A new list restarts the clock, so a reading taken
        // after the last tick is not shown as a future one.
        while (true) {
            value = System.currentTimeMillis()
            delay(15_000)
        }
    }
    val bots = state.bots
    // Both counts cover all bots, not the filtered list, so the chips always show totals.
    // currentShieldActive can be null, and the check == false leaves unknown shields out. For
    // example, shields true, false and null give shieldOffCount 1.
    val connectedCount = remember(bots, nowMillis) {
        bots.count { it.isCurrentlyConnected(nowMillis) }
    }
    val shieldOffCount = remember(bots, nowMillis) {
        bots.count { it.currentShieldActive(nowMillis) == false }
    }
    // Only "CONNECTED" and "SHIELD_OFF" narrow the list. Any other filter value falls through and
    // shows every bot. Because nowMillis is a key, a bot that goes stale drops out of "CONNECTED"
    // on the next tick even when no new list has arrived.
    val filteredBots = remember(bots, state.selectedFilter, nowMillis) {
        when (state.selectedFilter) {
            "CONNECTED" -> bots.filter { it.isCurrentlyConnected(nowMillis) }
            "SHIELD_OFF" -> bots.filter { it.currentShieldActive(nowMillis) == false }
            else -> bots
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = ObsidianBg,
        topBar = {
            Surface(
                color = ObsidianSurface,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The top bar receives shieldOffCount alongside the whole state.
                DashboardTopBar(
                    state = state,
                    shieldOffCount = shieldOffCount,
                    onAddAccount = onAddAccount,
                    onRefresh = onRefresh,
                    onLogout = onLogout
                )
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 14.dp)
        ) {
            // The bar sits above the rest of the content, so bots already shown stay visible
            // during a reload.
            if (state.isLoading) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    color = CyanAccent,
                    trackColor = ObsidianCard
                )
            }

            // Banner del cliente que se está viendo.
            if (clientId != null) {
                // The banner shows only when a specific client is being viewed, and it carries the
                // back-to-admin action when one was given.
                Spacer(Modifier.height(8.dp))
                Surface(
                    color = ObsidianCard,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, CyanAccent.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
                ) {
                    ClientBanner(clientName, clientId, onBackToAdmin)
                }
            }

            Spacer(Modifier.height(10.dp))

            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                FilterChips(
                    state = state,
                    connectedCount = connectedCount,
                    shieldOffCount = shieldOffCount,
                    onFilterSelect = onFilterSelect
                )
            }

            // Aviso cuando alguna cuenta no tiene lectura actual.
            val unreadCount = state.bots.count { !it.hasCurrentReading(nowMillis) }
            // Counted over all bots, whatever the filter. For example, 5 bots with 2 lacking a
            // current reading show "2 cuenta(s)…". The text re-evaluates on each 15 s tick.
            if (unreadCount > 0) {
                Text(
                    text = "$unreadCount cuenta(s) sin lectura actual. Los contadores sólo incluyen datos confirmados.",
                    color = AmberAccent,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }

            Spacer(Modifier.height(10.dp))

            when {
                // The branch order matters. The full-screen error with a retry button appears only
                // when no bots are held at all. If earlier bots are still in state, the error
                // becomes the inline notice in the last branch and the list stays visible.
                state.loadError != null && state.bots.isEmpty() ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(state.loadError ?: "", color = RoseAccent, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(16.dp))
                        CyberButton(text = "REINTENTAR", onClick = onRefresh)
                    }

                // Requires loaded, so before the first load finishes the else branch draws an
                // empty list instead of this message. The wording tells "no bots at all" apart
                // from "the filter excluded them all". For example, SHIELD_OFF with every shield
                // on shows the second text.
                state.loaded && filteredBots.isEmpty() ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = if (state.bots.isEmpty()) {
                                "Aún no tienes bots. Pulsa ＋ para añadir una cuenta."
                            } else {
                                "Ningún bot coincide con este filtro."
                            },
                            color = TextMuted,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                    }

                else -> {
                    // Shown only when the list still has bots to show despite the failed update.
                    if (state.loadError != null) {
                        Text(
                            text = "No se pudo actualizar: ${state.loadError}",
                            color = AmberAccent,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                    }
                    LazyColumn(
                        contentPadding = PaddingValues(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Items are keyed by iggId, so each card keeps its state when the list
                        // reorders. LazyColumn requires unique keys, so two bots with the same
                        // iggId would fail here. Passing nowMillis lets every card redraw its
                        // time-dependent status on each tick.
                        items(filteredBots, key = { it.iggId }) { bot ->
                            BotItemContent(
                                bot = bot,
                                state = state,
                                clientId = clientId,
                                nowMillis = nowMillis,
                                onNavigateToConfig = onNavigateToConfig,
                                onStart = onStart,
                                onStop = onStop,
                                onResume = onResume,
                                onRenew = onRenew,
                                onReviveLeader = onReviveLeader
                            )
                        }
                    }
                }
            }
        }
    }
}
