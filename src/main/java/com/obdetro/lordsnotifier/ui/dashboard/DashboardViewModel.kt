/*
 * Backs the dashboard screen with one DashboardUiState flow that the UI observes. Bot lists come
 * through BotListLoader, and connected bots are then given leader data that is fetched one bot at
 * a time and cached by iggId. Start, stop, resume and revive run one at a time, guarded by
 * busyIgg. Each one posts a snackbar message and then forces a fresh reload. A failed result can
 * set sessionExpired.
 */
package com.obdetro.lordsnotifier.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdetro.lordsnotifier.data.local.AppPreferences
import com.obdetro.lordsnotifier.data.model.Bot
import com.obdetro.lordsnotifier.data.repository.AuthRepository
import com.obdetro.lordsnotifier.data.repository.BotRepository
import com.obdetro.lordsnotifier.data.repository.Op
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.util.UUID

class DashboardViewModel(
    private val repository: BotRepository = BotRepository(),
    private val auth: AuthRepository = AuthRepository(),
) : ViewModel() {
    private val _uiState = MutableStateFlow(DashboardUiState())
    val uiState: StateFlow<DashboardUiState> = _uiState.asStateFlow()
    /**
     * Default scope for loadBots; setClientScope is the method that changes it and reloads.
     */
    var currentClientId: String? = null
    private val loader = BotListLoader(viewModelScope) { fresh, clientId -> repository.bots(fresh, clientId) }

    // Leader state per bot: time of the last fetch and the leader found, if any.
    private val leaderCache = mutableMapOf<String, Pair<Long, JsonObject?>>()

    init {
        loadBots()
    }

    fun setClientScope(clientId: String?) {
        currentClientId = clientId
        // Clears the old scope's bots and loaded flag so they are not shown while the new scope's
        // list is read.
        _uiState.value = _uiState.value.copy(bots = emptyList(), loaded = false)
        loadBots(fresh = true, clientId = clientId)
    }

    fun loadBots(fresh: Boolean = false, clientId: String? = currentClientId) {
        // isLoading is set only while the read still runs: an answer that came before load returned
        // has already cleared it.
        if (loader.load(fresh, clientId) { generation, result ->
            when (result) {
                is Op.Ok -> {
                    _uiState.value = _uiState.value.copy(bots = result.value, isLoading = false, loaded = true, loadError = null)
                    // Generation and clientId are passed on so leader fetches can stop once a
                    // newer load or scope replaces this one.
                    ownerLeaders(result.value, generation, clientId)
                }
                is Op.Fail -> _uiState.value = _uiState.value.copy(isLoading = false, loadError = result.message, sessionExpired = result.unauthorized)
            }
        } && loader.loading) {
            _uiState.value = _uiState.value.copy(isLoading = true)
        }
    }

    /**
     * First reapplies cached leaders, skipping bots whose leaderKnown is already true or whose
     * cached leader is null. Then it fetches leaders still missing.
     */
    private fun ownerLeaders(bots: List<Bot>, gen: Int, scope: String?) {
        val now = System.currentTimeMillis()
        val enriched = bots.map { bot ->
            val leader = leaderCache[bot.iggId]?.second?.takeIf { !bot.leaderKnown }
                ?: return@map bot
            bot.withLeader(leader)
        }
        // The state is published only when some bot actually changed.
        if (enriched != bots) _uiState.value = _uiState.value.copy(bots = enriched)
        // Connected bots without leader data, at most once a minute each, oldest fetch first.
        val missing = bots.filter {
            // Example: a bot fetched 30 s ago gives 30_000 < 60_000 and is skipped. A bot never
            // fetched counts as time 0, so it passes and sorts first. At most 10 bots are taken
            // per pass.
            it.running == true &&
            it.raw["connection_state"]?.toString()?.trim('"') == "connected" &&
                !it.leaderKnown
        }.filter { now - (leaderCache[it.iggId]?.first ?: 0L) >= 60_000L }.sortedBy { leaderCache[it.iggId]?.first ?: 0L }.take(10)
        if (missing.isEmpty()) return
        viewModelScope.launch {
            for (bot in missing) {
                // Checked before each request, so a newer load stops the rest of this batch.
                if (!loader.isCurrent(gen, scope)) return@launch
                val result = repository.leader(bot.iggId)
                val value = (result as? Op.Ok<*>)?.value as? JsonObject
                // Only an object with a status key counts as a leader. A failure or any other
                // shape stores null, which still stamps the time, so that bot waits a minute
                // before being tried again.
                val leader = value?.takeIf { it["status"] != null }
                leaderCache[bot.iggId] = System.currentTimeMillis() to leader
                if (leader != null && loader.isCurrent(gen, scope)) {
                    val state = _uiState.value
                    // Patches the latest state by iggId, so changes made meanwhile to other bots
                    // are kept.
                    val updated = state.bots.map { if (it.iggId == bot.iggId) it.withLeader(leader) else it }
                    _uiState.value = state.copy(bots = updated)
                }
            }
        }
    }

    fun setFilter(filter: String) { _uiState.value = _uiState.value.copy(selectedFilter = filter) }

    fun control(igg: String, action: String) {
        // A call made while another action is pending is dropped without a message.
        if (_uiState.value.busyIgg != null) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(busyIgg = igg)
            // Any action other than start or stop is sent as resume.
            val result = when (action) {
                "start" -> repository.start(igg)
                "stop" -> repository.stop(igg)
                else -> repository.resume(igg)
            }
            // Uncertain failures show the repository's message as is. Definite failures get the
            // not-applied prefix.
            val message = when (result) {
                is Op.Ok -> when (action) {
                    "start" -> "Solicitud de inicio aceptada por el panel."
                    "stop" -> "Solicitud de pausa aceptada por el panel."
                    else -> "Reanudación solicitada al panel."
                }
                is Op.Fail -> if (result.uncertain) result.message else "No se aplicó: ${result.message}"
            }
            // sessionExpired is overwritten on every result, so a success clears an earlier expiry
            // flag.
            _uiState.value = _uiState.value.copy(busyIgg = null, snackbarMessage = message, sessionExpired = result is Op.Fail && result.unauthorized)
            loadBots(fresh = true)
        }
    }

    fun reviveLeader(igg: String) {
        if (_uiState.value.busyIgg != null) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(busyIgg = igg)
            // A stored key is reused, so a retry after an uncertain outcome sends the same key.
            val key = AppPreferences.reviveRequest(igg) ?: UUID.randomUUID().toString().also {
                AppPreferences.setReviveRequest(igg, it)
            }
            val result = repository.reviveLeader(igg, key)
            // The key is cleared after success or a definite failure, and kept only when the
            // outcome is uncertain.
            if (result is Op.Ok || result is Op.Fail && !result.uncertain) AppPreferences.setReviveRequest(igg, null)
            val message = when (result) {
                is Op.Ok -> "Resurrección pedida. El estado se actualizará cuando el juego responda."
                is Op.Fail -> if (result.uncertain) result.message else "No se aplicó: ${result.message}"
            }
            _uiState.value = _uiState.value.copy(busyIgg = null, snackbarMessage = message, sessionExpired = result is Op.Fail && result.unauthorized)
            loadBots(fresh = true)
        }
    }

    fun logout(done: () -> Unit) {
        viewModelScope.launch {
            auth.logout()
            // Runs only after logout returns, and never runs if the scope is cancelled first.
            done()
        }
    }

    fun clearSnackbar() { _uiState.value = _uiState.value.copy(snackbarMessage = null) }
}
