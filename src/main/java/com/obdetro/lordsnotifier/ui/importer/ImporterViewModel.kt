/*
 * Runs the account-import screen. It keeps one ImporterUiState flow that the screen reads and
 * calls the repository to start, finish and follow import requests. An interactive login (Google,
 * IGG or Facebook) goes begin, then finish (through the loopback redirect, the web view or a
 * pasted address), then follow. A JSON file goes loadFile, then toggleEntry, then importFile, and
 * each entry follows its own request. A request id stored in AppPreferences works as a lock: while
 * it is set, begin and importFile resume that request instead of starting another, and only a
 * definite outcome clears it. A generation counter lets close and reset cancel the effect of
 * coroutines still running, so their late results cannot overwrite the screen.
 */
package com.obdetro.lordsnotifier.ui.importer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdetro.lordsnotifier.data.api.NetworkClient
import com.obdetro.lordsnotifier.data.local.AppPreferences
import com.obdetro.lordsnotifier.data.repository.GoogleLoopback
import com.obdetro.lordsnotifier.data.repository.ImporterRepository
import com.obdetro.lordsnotifier.data.repository.Op
import com.obdetro.lordsnotifier.data.repository.Provider
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * ownerClientId is compared with AppPreferences.pendingImportOwner, so a stored request started
 * with no client (null) matches only a view model that also has a null owner.
 */
class ImporterViewModel(
    private val repo: ImporterRepository = ImporterRepository(),
    /** Cliente dueño de la importación; `null` si no hay. Se guarda junto a
     * cada solicitud pendiente. */
    private val ownerClientId: Long? = null,
    /** Cuenta a renovar; `null` = vincular una cuenta nueva. */
    private val renewTarget: String? = null,
) : ViewModel() {

    /**
     * startBot starts true only when linking a new account, and renewIgg is fixed to renewTarget
     * for the whole life of the view model.
     */
    private val _ui = MutableStateFlow(ImporterUiState(renewIgg = renewTarget, startBot = renewTarget == null))
    val ui: StateFlow<ImporterUiState> = _ui.asStateFlow()

    /** La cuenta de renovación es fija durante el acceso. */
    fun setRenew(igg: String?) {
        // Nothing is stored here. Any value other than renewTarget, including null against a
        // non-null target, makes check throw IllegalStateException.
        check(igg == renewTarget) { "La cuenta de renovación no puede cambiar durante el acceso" }
    }

    fun setStartBot(v: Boolean) { _ui.update { it.copy(startBot = v) } }
    /**
     * Clearing authUrl after the browser launches means later emissions of the state no longer
     * carry that address.
     */
    fun browserOpened() { _ui.update { it.copy(authUrl = null) } }
    fun onPasted(v: String) {
        // Editing the pasted text clears the previous error.
        _ui.update { it.copy(pasted = v, errorMessage = null) }
    }

    /**
     * The coroutine that waits for the Google redirect. It is cancelled by a new Google begin, by
     * finish, by reset and by onCleared.
     */
    private var loopback: Job? = null
    /**
     * Id of the attempt whose finish has started. It is never cleared, so the same attempt can
     * finish only once, even if both the loopback and a paste deliver an address.
     */
    private var finishing: String? = null
    /**
     * begin, closeIggWebView and reset increase this counter. Each coroutine captures the value at
     * its start and drops its results once the value has moved on.
     */
    private var generation = 0

    init {
        val pending = AppPreferences.pendingImport
        if (pending != null) {
            // La solicitud pertenece al cliente con el que se inició; a otro se bloquea.
            if (AppPreferences.pendingImportOwner == ownerClientId) follow(pending)
            else _ui.update {
                it.copy(
                    needsReview = true,
                    errorMessage = "Hay una importación pendiente para otro cliente. Vuelve a su ficha y consulta el resultado antes de añadir otra cuenta.",
                )
            }
        }
    }

    fun begin(provider: Provider) {
        // Calls are ignored while work is running or while a result still waits for review.
        if (_ui.value.working || _ui.value.needsReview) return
        // A stored request is followed instead of starting a second access.
        AppPreferences.pendingImport?.let { follow(it); return }
        // The increment happens before the launch, so any coroutine from an earlier begin now sees
        // a mismatch and stops.
        val operation = ++generation
        // The deadline is 20 × 60,000 = 1,200,000 ms ahead. Failure, closing the web view, finish
        // and reset set it back to 0.
        AppPreferences.accessAttemptUntil = System.currentTimeMillis() + 20 * 60_000L
        viewModelScope.launch {
            _ui.update {
                it.copy(
                    working = true,
                    saved = false,
                    info = "Preparando el acceso con ${provider.label}…",
                    errorMessage = null,
                )
            }
            // renewIgg and startBot are read from the current state when the coroutine runs, not
            // when begin was called.
            val started = repo.start(
                provider,
                _ui.value.renewIgg,
                _ui.value.startBot,
                ownerClientId,
            )
            // If close or reset ran while start was pending, its result is dropped and the screen
            // they set stays.
            if (operation != generation) return@launch
            when (started) {
                is Op.Fail -> {
                    AppPreferences.accessAttemptUntil = 0L
                    _ui.update {
                        it.copy(
                            working = false,
                            info = null,
                            errorMessage = started.message,
                            unauthorized = started.unauthorized,
                        )
                    }
                }
                is Op.Ok -> when (provider) {
                    Provider.GOOGLE -> {
                        val attempt = started.value
                        // Only one redirect waiter exists at a time.
                        loopback?.cancel()
                        loopback = viewModelScope.launch {
                            // A null redirect switches to the manual path, where the user pastes
                            // the final address.
                            val redirect = GoogleLoopback.await()
                            if (operation != generation) return@launch
                            if (redirect != null) finish(attempt.id, redirect)
                            else _ui.update {
                                it.copy(
                                    manualUrl = true,
                                    info = "Si el navegador no volvió solo, copia la dirección final y pégala aquí.",
                                )
                            }
                        }
                        _ui.update {
                            it.copy(
                                authUrl = attempt.authUrl,
                                attempt = attempt,
                                info = "Inicia sesión con Google en el navegador. Al terminar, vuelve a la app.",
                            )
                        }
                    }
                    // No authUrl is set here. Leaving the web view goes through closeIggWebView.
                    Provider.IGG -> {
                        _ui.update {
                            it.copy(
                                attempt = started.value,
                                iggWebView = true,
                                info = "Inicia sesión con tu IGG Account.",
                            )
                        }
                    }
                    // Facebook always uses the pasted address, so manualUrl is set from the start.
                    Provider.FACEBOOK -> {
                        val attempt = started.value
                        _ui.update {
                            it.copy(
                                authUrl = attempt.authUrl,
                                attempt = attempt,
                                manualUrl = true,
                                info = "Inicia sesión con Facebook. Al final, copia la dirección de la página («login_success…») y pégala aquí.",
                            )
                        }
                    }
                }
            }
        }
    }

    fun closeIggWebView() {
        AppPreferences.accessAttemptUntil = 0L
        // A finish already in flight captured the old generation, so after this close its outcome
        // still clears the lock but no longer changes the screen.
        generation++
        _ui.update { it.copy(iggWebView = false, attempt = null, working = false, info = null) }
    }

    fun finish(attemptId: String, finalUrl: String) {
        // Stale attempt ids that no longer match the attempt in the state are ignored.
        val attempt = _ui.value.attempt?.takeIf { it.id == attemptId } ?: return
        if (finishing == attempt.id) return
        finishing = attempt.id
        // The generation is captured without being increased, so this finish belongs to the begin
        // that created the attempt.
        val operation = generation
        // Cancelling the loopback stops the Google waiter from calling finish a second time.
        loopback?.cancel()
        viewModelScope.launch {
            _ui.update {
                it.copy(
                    iggWebView = false,
                    manualUrl = false,
                    pasted = "",
                    info = "Enviando el acceso al panel…",
                )
            }
            // Si la app muere mientras la red llega al backend, la consulta de inicio
            // encuentra esta misma solicitud y evita crear una segunda.
            attempt.requestId?.let { AppPreferences.rememberImport(it, ownerClientId) }
            AppPreferences.accessAttemptUntil = 0L
            // On success repo.finish returns the request id that is then followed for the final
            // result.
            when (val finished = repo.finish(attempt, finalUrl)) {
                is Op.Ok -> {
                    // A close or reset while the call ran keeps its screen; a stored key is
                    // followed on the next begin.
                    if (operation != generation) return@launch
                    _ui.update { it.copy(attempt = null) }
                    follow(finished.value)
                }
                is Op.Fail -> {
                    val requestId = attempt.requestId
                    // When the outcome is unknown but the request id is known, that same request
                    // is followed instead of being reported as failed.
                    if (finished.uncertain && requestId != null) {
                        if (operation != generation) return@launch
                        // Se reanuda el MISMO request_id y se muestra loading, nunca un éxito optimista.
                        _ui.update { it.copy(attempt = null) }
                        follow(requestId)
                    } else {
                        // Only a definite, authorised failure releases the lock. The release
                        // happens before the generation check, so it still takes effect if the
                        // screen was closed or reset.
                        if (!finished.uncertain && !finished.unauthorized) {
                            AppPreferences.pendingImport = null
                        }
                        if (operation != generation) return@launch
                        _ui.update {
                            it.copy(
                                working = false,
                                attempt = null,
                                needsReview = finished.uncertain,
                                unauthorized = finished.unauthorized,
                                errorMessage = finishError(finished),
                                info = null,
                            )
                        }
                    }
                }
            }
        }
    }

    fun reset() {
        // reset does nothing while a request is stored or a review is pending, so the lock cannot
        // be bypassed this way.
        if (AppPreferences.pendingImport != null || _ui.value.needsReview) return
        AppPreferences.accessAttemptUntil = 0L
        generation++
        loopback?.cancel()
        // Everything except the chosen renewIgg and startBot goes back to its default.
        _ui.value = ImporterUiState(renewIgg = _ui.value.renewIgg, startBot = _ui.value.startBot)
    }

    /**
     * For example, "Sin conexión." becomes "Sin conexión. Vuelve a empezar." A message that
     * already contains "empezar" in any case is returned unchanged.
     */
    private fun finishError(result: Op.Fail): String = when {
        result.uncertain ->
            "No llegó la respuesta del panel y no sabemos si la cuenta se guardó. Antes de intentarlo otra vez, revisa si ya aparece en tu lista de bots."
        result.message.contains("empezar", ignoreCase = true) -> result.message
        else -> "${result.message} Vuelve a empezar."
    }

    /** Envía la dirección pegada para terminar el acceso en curso. */
    fun submitPasted() {
        val s = _ui.value.pasted.trim()
        if (!s.startsWith("http")) {
            _ui.update { it.copy(errorMessage = "Pega la dirección completa (empieza por https://).") }
            return
        }
        // Without a current attempt there is nothing to finish.
        val attemptId = _ui.value.attempt?.id ?: return
        finish(attemptId, s)
    }

    /** Carga las cuentas de un archivo JSON en la lista a elegir. */
    fun loadFile(text: String) {
        // A parse exception becomes null and is reported with the same error as an empty list.
        val parsed = runCatching { parseEntries(text) }.getOrNull()
        _ui.update {
            if (parsed.isNullOrEmpty()) it.copy(fileEntries = emptyList(), errorMessage = "El archivo no contiene cuentas válidas.")
            else it.copy(fileEntries = parsed, errorMessage = null)
        }
    }

    fun toggleEntry(igg: String) {
        _ui.update {
            // The flip applies to every entry with that igg, and parseEntries leaves at most one.
            it.copy(fileEntries = it.fileEntries.map { e -> if (e.igg == igg) e.copy(selected = !e.selected) else e })
        }
    }

    /** Importa en serie cada cuenta elegida del archivo. */
    fun importFile() {
        val selected = _ui.value.fileEntries.filter { it.selected }
        // An empty selection, running work or a pending review makes the call return without doing
        // anything.
        if (selected.isEmpty() || _ui.value.working || _ui.value.needsReview) return
        AppPreferences.pendingImport?.let { follow(it); return }
        viewModelScope.launch {
            _ui.update { it.copy(working = true, errorMessage = null) }
            var done = 0
            var reviewFailure: Op.Fail? = null
            val errors = mutableListOf<String>()
            // Entries run one after another. Each waits for its own follow to end before the next
            // one starts.
            for ((i, entry) in selected.withIndex()) {
                _ui.update { it.copy(info = "Cuenta ${i + 1} de ${selected.size}: IGG ${entry.igg}…") }
                // The id is the UUID's 32 hex digits without hyphens, and it is stored as the
                // pending import before any network call.
                val id = UUID.randomUUID().toString().replace("-", "")
                // La clave se guarda antes del envío.
                AppPreferences.rememberImport(id, ownerClientId)
                // An Ok from importEntry is passed to repo.follow, which reports progress in info.
                // A Fail passes through unchanged.
                val started = repo.importEntry(entry.credentials, entry.igg, _ui.value.startBot, id, ownerClientId)
                    .let { o -> if (o is Op.Ok) repo.follow(o.value) { s -> _ui.update { it.copy(info = "IGG ${entry.igg}: $s") } } else o }
                when (started) {
                    is Op.Ok -> {
                        // La respuesta se verificó: liberar el bloqueo antes de la siguiente.
                        done++
                        AppPreferences.pendingImport = null
                    }
                    is Op.Fail -> {
                        errors += "IGG ${entry.igg}: ${started.message}"
                        // An uncertain or unauthorized result stops the loop, leaves the key
                        // stored and skips the remaining entries.
                        if (started.uncertain || started.unauthorized) {
                            reviewFailure = started
                            break
                        }
                        // A definite failure releases the key, and the loop moves on to the next
                        // entry.
                        AppPreferences.pendingImport = null
                    }
                }
            }
            // For example, with 3 selected, the first saved and the second uncertain, info reads
            // "1 de 3 cuenta(s) guardada(s)…" and needsReview is set.
            reviewFailure?.let { failed ->
                _ui.update {
                    it.copy(
                        working = false,
                        fileEntries = emptyList(),
                        needsReview = true,
                        unauthorized = failed.unauthorized,
                        info = "$done de ${selected.size} cuenta(s) guardada(s). Hay un resultado pendiente de confirmar.",
                        errorMessage = errors.joinToString("\n"),
                    )
                }
                return@launch
            }
            // saved is true only when at least one entry was saved. errorMessage is null when
            // there were no errors.
            _ui.update {
                it.copy(
                    working = false,
                    saved = done > 0,
                    fileEntries = emptyList(),
                    info = "$done de ${selected.size} cuenta(s) guardada(s).",
                    errorMessage = errors.takeIf { e -> e.isNotEmpty() }?.joinToString("\n"),
                )
            }
        }
    }

    /**
     * Reanuda un import por su `request_id`, con progreso en vivo. Lo usan el
     * flujo principal y la reanudación de una solicitud conservada
     * ([AppPreferences.pendingImport]).
     */
    private fun follow(requestId: String) {
        // The id and owner are stored before the network call, so init and reconcile can find the
        // request again.
        AppPreferences.rememberImport(requestId, ownerClientId)
        // follow does not increase the generation. It joins the current operation, so a later
        // close or reset silences it.
        val operation = generation
        viewModelScope.launch {
            _ui.update { it.copy(working = true, info = "Comprobando el acceso con el juego…") }
            // Progress is shown only while the generation is unchanged.
            val followed = repo.follow(requestId) { step ->
                if (operation == generation) _ui.update { it.copy(info = step) }
            }
            // Solo la verificación definitiva libera el identificador. Un corte local
            // conserva la clave para evitar iniciar otra creación del mismo acceso.
            if (followed is Op.Ok || (followed as Op.Fail).run { !uncertain && !unauthorized }) {
                AppPreferences.pendingImport = null
            }
            if (operation != generation) return@launch
            // An uncertain or unauthorized result sets needsReview, which keeps the lock in place
            // until reconcile.
            _ui.update {
                when (followed) {
                    is Op.Ok -> it.copy(
                        working = false,
                        saved = true,
                        info = "✅ Cuenta guardada${followed.value.iggId?.let { id -> " (IGG $id)" } ?: ""}. ${followed.value.message}",
                    )
                    is Op.Fail -> it.copy(
                        working = false,
                        errorMessage = followed.message,
                        unauthorized = followed.unauthorized,
                        needsReview = followed.uncertain || followed.unauthorized,
                        info = null,
                    )
                }
            }
        }
    }

    /** Reanuda el seguimiento de una importación conservada. Solo si la
     * solicitud es de ESTE cliente. */
    fun reconcile() {
        val pending = AppPreferences.pendingImport ?: return
        // With a different owner nothing changes, and the review stays pending.
        if (AppPreferences.pendingImportOwner == ownerClientId) {
            _ui.update { it.copy(needsReview = false) }
            follow(pending)
        }
    }

    /** Acepta un array JSON u objeto `{ accounts:[…] }`. */
    private fun parseEntries(text: String): List<FileEntry> {
        val root = NetworkClient.json.parseToJsonElement(text)
        // An object without an accounts array is treated as one entry. Any other JSON value yields
        // no entries.
        val list = when (root) {
            is JsonArray -> root
            is JsonObject -> (root["accounts"] as? JsonArray) ?: JsonArray(listOf(root))
            else -> JsonArray(emptyList())
        }
        // Elements that are not objects, or that lack a credentials object, are dropped.
        return list.mapNotNull { el ->
            val obj = runCatching { el.jsonObject }.getOrNull() ?: return@mapNotNull null
            // El IGG puede estar en la raíz de la entrada o DENTRO de credentials.
            val credentials = obj["credentials"] as? JsonObject ?: return@mapNotNull null
            // Keys are tried in this order, and for each key the root comes before credentials.
            // With {"igg_id":"123","credentials":{"id":"0"}}, key "id" finds "0" first, the regex
            // rejects it, and the entry is dropped. The regex accepts 1 to 19 digits with no
            // leading zero.
            val igg = listOf("id", "igg_id", "igg", "userId", "user_id")
                .firstNotNullOfOrNull { k ->
                    (obj[k] as? JsonPrimitive)?.contentOrNull
                        ?: (credentials[k] as? JsonPrimitive)?.contentOrNull
                }
                ?.takeIf { it.matches(Regex("""[1-9][0-9]{0,18}""")) }
                ?: return@mapNotNull null
            // distinctBy keeps the first entry for each igg.
            FileEntry(igg, credentials)
        }.distinctBy { it.igg }
    }

    override fun onCleared() {
        // Stops the Google redirect wait.
        loopback?.cancel()
    }
}
