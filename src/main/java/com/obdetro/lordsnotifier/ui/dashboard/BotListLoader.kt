package com.obdetro.lordsnotifier.ui.dashboard

import com.obdetro.lordsnotifier.data.model.Bot
import com.obdetro.lordsnotifier.data.repository.Op
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One-flight loader for the dashboard's bot-list reads.
 *
 * [load] cancels the in-flight read when the client scope moves, so the latest
 * scope always eventually loads, while re-loads for the same scope are dropped
 * as long as one is still running.
 *
 * Each load carries a generation stamp; results are only delivered when
 * [isCurrent] still holds, so a superseded read can't overwrite the scope that
 * is being shown.
 */
class BotListLoader(
    private val scope: CoroutineScope,
    private val fetch: suspend (fresh: Boolean, clientId: String?) -> Op<List<Bot>>,
) {
    private var job: Job? = null
    private var generation = 0
    var scopeId: String? = null
        private set

    val loading: Boolean
        get() = job?.isActive == true

    /**
     * Start a load for [clientId]. Ignores same-scope re-loads while one is in
     * flight (false = ignored); a *scope change* cancels the superseded read
     * and always starts. [onResult] runs on the loader scope only for the
     * still-current generation.
     */
    fun load(
        fresh: Boolean,
        clientId: String?,
        onResult: (gen: Int, op: Op<List<Bot>>) -> Unit,
    ): Boolean {
        val inFlight = job
        // Same scope and still running means the call is dropped, even when this call asks for
        // fresh data.
        if (inFlight != null && inFlight.isActive && clientId == scopeId) return false

        inFlight?.cancel() // no-op when inactive; cancels the superseded scope
        // Set before launch so isCurrent compares against the new scope.
        scopeId = clientId
        // Stamped before launch, so an older read that finishes late fails isCurrent.
        val gen = ++generation
        job = scope.launch {
            val op = fetch(fresh, clientId)
            // Checked after fetch because cancel is cooperative, so fetch may still return a
            // result.
            if (isCurrent(gen, clientId)) onResult(gen, op)
        }
        return true
    }

    /** A result may be applied only if no newer load has started since. */
    fun isCurrent(gen: Int, clientId: String?): Boolean =
        gen == generation && clientId == scopeId
}
