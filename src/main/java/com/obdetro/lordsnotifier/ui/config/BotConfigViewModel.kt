package com.obdetro.lordsnotifier.ui.config

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obdetro.lordsnotifier.data.catalog.OperativaCatalog
import com.obdetro.lordsnotifier.data.repository.BotRepository
import com.obdetro.lordsnotifier.data.repository.Op
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * ViewModel del panel que edita la configuración de un bot.
 *
 * - Carga la config del bot y la agrupa en secciones.
 * - Acumula cambios locales en un `draft` (parche parcial).
 * - Guarda los cambios pendientes en el servidor.
 */
class BotConfigViewModel(app: Application) : AndroidViewModel(app) {

    internal val repository = BotRepository()
    val catalog = OperativaCatalog.get(app)

    private val _uiState = MutableStateFlow(BotConfigUiState())
    val uiState: StateFlow<BotConfigUiState> = _uiState.asStateFlow()

    /**
     * Generación de carga: cada [load] la incrementa. Antes de escribir el estado
     * tras una operación asíncrona, se comprueba que sigue siendo la vigente, de
     * modo que una respuesta lenta de un bot anterior no sobrescriba al actual.
     */
    private var generation = 0

    /** ¿Sigue vigente la operación [gen] y el bot [iggId] coincide con la UI? */
    private fun current(gen: Int, iggId: String) =
        gen == generation && _uiState.value.iggId == iggId

    /**
     * Carga la configuración del bot identificado por [iggId].
     * Si ya es el bot cargado (con valores) y no se pide [forceRefresh], no repite la petición.
     */
    fun load(iggId: String, forceRefresh: Boolean = false) {
        // Skipped only when values are present, so a failed or empty load is fetched again.
        if (!forceRefresh && _uiState.value.iggId == iggId && _uiState.value.saved.isNotEmpty()) return
        // Increment before launching so any earlier coroutine still running fails its current()
        // check.
        val gen = ++generation
        viewModelScope.launch {
            // Replacing the whole state drops the previous bot's draft, message and rich panels.
            _uiState.value = BotConfigUiState(iggId = iggId, isLoading = true)
            val result = repository.config(iggId)
            if (!current(gen, iggId)) return@launch
            when (result) {
                is Op.Ok -> {
                    apply(result.value, iggId)
                    // Los paneles ricos se cargan aparte, sin bloquear el panel de texto.
                    loadRichPanels(iggId, gen)
                }
                is Op.Fail -> _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    loadError = result.message,
                    sessionExpired = result.unauthorized,
                )
            }
        }
    }

    /** Carga en paralelo los payloads ricos (no críticos) de los paneles. */
    private fun loadRichPanels(iggId: String, gen: Int = generation) {
        viewModelScope.launch {
            // "as? Op.Ok" turns a failure into null. Each panel then keeps its previous value
            // instead of being cleared.
            val operativa = async { repository.operativa(iggId) as? Op.Ok }
            val familiars = async { repository.familiars(iggId) as? Op.Ok }
            val guildfest = async { repository.guildfestInventory(iggId) as? Op.Ok }
            val bank = async { repository.bank(iggId) as? Op.Ok }
            val darknest = async { repository.darknestRecommendations(iggId) as? Op.Ok }
            val bots = async { repository.bots() as? Op.Ok }
            val op = operativa.await()?.value
            val fam = familiars.await()?.value
            val gf = guildfest.await()?.value
            val bk = bank.await()?.value
            val dn = darknest.await()?.value
            val bts = bots.await()?.value
            // Solo aplicar si seguimos en el mismo bot y carga (una respuesta
            // tardía tras cambiar de bot no debe pisar los datos del actual).
            if (!current(gen, iggId)) return@launch
            _uiState.value = _uiState.value.copy(
                operativa = op ?: _uiState.value.operativa,
                familiarsData = fam ?: _uiState.value.familiarsData,
                guildfestData = gf ?: _uiState.value.guildfestData,
                bankData = bk ?: _uiState.value.bankData,
                darknestData = dn ?: _uiState.value.darknestData,
                userBots = bts ?: _uiState.value.userBots,
            )
        }
    }

    /** Normaliza el payload (descarta las claves que empiezan por `_`) y lo agrupa. */
    private fun apply(config: JsonObject, iggId: String) {
        // For example, {"_meta":1,"a":2} becomes {"a":2}. The same filtered map feeds both
        // sections and saved.
        val clean = config.filterKeys { !it.startsWith("_") }
        // The draft is reset: pending edits are replaced by what the server returned.
        _uiState.value = _uiState.value.copy(
            iggId = iggId,
            isLoading = false,
            loadError = null,
            sections = catalog.sections(JsonObject(clean)),
            saved = clean,
            draft = emptyMap(),
        )
    }

    /** Registra un cambio local sobre [key]. */
    fun change(key: String, value: JsonElement) {
        val s = _uiState.value
        // A later change to the same key overrides the earlier one.
        _uiState.value = s.copy(draft = s.draft + (key to value), message = null)
    }

    /** Registra varios cambios a la vez (p. ej. borrar tropas/héroes de una cola). */
    fun changeMultiple(updates: Map<String, JsonElement>) {
        val s = _uiState.value
        // Entries in updates win over existing draft entries with the same key.
        _uiState.value = s.copy(draft = s.draft + updates, message = null)
    }

    /**
     * Empuja un mismo conjunto de claves de GuildFest a varios bots con `saveChanges`,
     * uno tras otro. Deja el resumen en [BotConfigUiState.message].
     */
    fun applyGuildFestToBots(targetIggs: List<String>, payload: Map<String, JsonElement>, scopeLabel: String) {
        if (targetIggs.isEmpty()) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, message = null)
            var ok = 0
            var fail = 0
            // Sequential. A failure counts and continues with the next bot. Only the bot shown in
            // the UI is re-applied, which clears its draft.
            targetIggs.forEach { iggId ->
                when (val r = repository.saveChanges(iggId, payload)) {
                    is Op.Ok -> { ok++; if (iggId == _uiState.value.iggId) apply(r.value, iggId) }
                    is Op.Fail -> fail++
                }
            }
            val note = buildString {
                // For example, 3 targets with 1 failure gives "... en 2 bot(s) · 1 con error".
                append("✅ Plan aplicado ($scopeLabel) en $ok bot(s)")
                if (fail > 0) append(" · $fail con error")
            }
            _uiState.value = _uiState.value.copy(isSaving = false, message = note)
        }
    }

    /**
     * Alterna la presencia de un ítem en una lista de IDs (toggle habilitado).
     * Si la lista actual está vacía, [allIdsWhenEmpty] sirve de universo para
     * poder desmarcar respecto a "todos".
     */
    fun toggleIntInList(key: String, id: Int, allIdsWhenEmpty: List<Int> = emptyList()) {
        val element = _uiState.value.value(key)
        // Un valor que no sea una lista de primitivos se trata como lista vacía.
        val current = runCatching { element?.jsonArray?.mapNotNull { it.jsonPrimitive.intOrNull } }
            .getOrNull()
            .orEmpty()
            .ifEmpty { allIdsWhenEmpty }
        // With [1,3], toggling 3 gives [1] and toggling 5 gives [1,3,5].
        val next = if (id in current) current - id else current + id
        // distinct() removes duplicates that may come from the stored list or from
        // allIdsWhenEmpty.
        change(key, JsonArray(next.distinct().map { JsonPrimitive(it) }))
    }

    /** Reemplaza por completo una lista de IDs. */
    fun setIntList(key: String, ids: List<Int>) {
        // distinct() keeps the first occurrence: [3,1,3] becomes [3,1].
        change(key, JsonArray(ids.distinct().map { JsonPrimitive(it) }))
    }

    /**
     * Envía al bot un desafío de Coliseo contra el objetivo [targetIndex].
     * Se ejecuta al instante (no es un ajuste de config), por eso no pasa por `save`.
     */
    fun challengeArena(targetIndex: Int) {
        val iggId = _uiState.value.iggId
        // A blank iggId means no bot is loaded, so no request is sent.
        if (iggId.isBlank()) return
        viewModelScope.launch {
            when (val r = repository.arenaChallenge(iggId, targetIndex)) {
                is Op.Ok -> _uiState.value = _uiState.value.copy(
                    message = "⚔️ Desafío de Coliseo enviado al bot.",
                )
                is Op.Fail -> _uiState.value = _uiState.value.copy(
                    message = "❌ ${r.message}",
                )
            }
        }
    }

    /** Descarta todos los cambios locales sin tocar el servidor. */
    fun discard() {
        _uiState.value = _uiState.value.copy(draft = emptyMap(), message = null)
    }

    /**
     * Guarda los cambios acumulados en el servidor y refresca el estado con la
     * config devuelta.
     */
    fun save() {
        val s = _uiState.value
        val changes = s.changes
        // With no changes no request is sent; the isSaving check blocks a second submit while one
        // is running.
        if (changes.isEmpty() || s.isSaving) return
        viewModelScope.launch {
            _uiState.value = s.copy(isSaving = true, message = null)
            // Save does not bump the generation. A load started while the request is in flight
            // invalidates this result, so it is never applied to another bot.
            val gen = generation
            val result = repository.saveChanges(s.iggId, changes)
            // A stale result returns here, before isSaving is reset.
            if (!current(gen, s.iggId)) return@launch
            when (result) {
                is Op.Ok -> {
                    apply(result.value, s.iggId)
                    // Refresca los paneles ricos para que reflejen el valor recién guardado.
                    loadRichPanels(s.iggId, gen)
                    // Set after apply() so the success note is the message left in the state.
                    _uiState.value = _uiState.value.copy(
                        message = "✅ Guardado en el panel (${changes.size} cambio(s)). El bot lo aplica en vivo.",
                    )
                }
                is Op.Fail -> _uiState.value = _uiState.value.copy(
                    isSaving = false,
                    message = (if (result.uncertain) "⚠️ " else "❌ No se guardó: ") + result.message,
                    sessionExpired = result.unauthorized,
                )
            }
            // Reached after both branches: apply() copies the state, so isSaving stays true until
            // here.
            _uiState.value = _uiState.value.copy(isSaving = false)
        }
    }

    fun clearMessage() { _uiState.value = _uiState.value.copy(message = null) }
}
