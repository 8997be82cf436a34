package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.json.JsonObject

/** A monitored account (one bot), built from the service payload. */
data class Bot(
    val raw: JsonObject,
    val receivedAtMillis: Long = System.currentTimeMillis(),
) {
    /**
     * copy keeps receivedAtMillis, so adding a leader does not reset the freshness clock. Any
     * existing "leader" entry is replaced.
     */
    fun withLeader(leader: JsonObject): Bot = copy(raw = JsonObject(raw + ("leader" to leader)))
    val leaderKnown: Boolean get() = (raw.obj("leader")?.bool("engine_ready") == true)

    val iggId: String = raw.str("igg_id").orEmpty()

    val name: String = raw.str("name")?.takeIf { it.isNotBlank() } ?: "Cuenta $iggId"
    val guildTag: String? =
        raw.str("guild_tag")?.takeIf { it.isNotBlank() }

    val gems: Long? =
        raw.long_("gems")

    val shieldActive: Boolean? =
        raw.bool("shield_active")

    val running: Boolean? =
        raw.bool("running")

    val accessState: String
        get() = when {
            // A blacklist outranks any explicit access_state. An explicit access_state in turn
            // outranks the legacy flags below.
            raw.bool("service_blacklisted") == true -> "cancelled"
            !raw.str("access_state").isNullOrBlank() -> raw.str("access_state")!!
            // Without an explicit access_state, fall back to the legacy flags.
            raw.bool("migration_deferred") == true -> "import_pending"
            raw.bool("credentials_pending") == true -> "review"
            else -> "ready"
        }
    val needsRenewal: Boolean get() = accessState == "renew" || accessState == "review"

    /** True only when the service reports a pause and the reading is current. */
    val pausedByPlayer: Boolean get() = raw.str("connection_state") == "paused" && hasCurrentReading()

    val state: BotState get() = currentState()

    /** Derives the displayed state from the payload, checked against the given time. */
    fun currentState(nowMillis: Long = System.currentTimeMillis()): BotState {
        // The checks run in priority order: blacklist, access problems, migration hold,
        // maintenance, stopped service. Only then is freshness applied. Moving one changes which
        // message wins.
        if (raw.bool("service_blacklisted") == true)
            return BotState("Servicio de baja", "Inicio bloqueado por baja. Contacta a soporte para reactivar.", Tone.NEUTRAL)
        when (accessState) {
            "service_update" -> return BotState("Actualización pendiente", "El servicio debe actualizar la conexión; no cambies tu acceso.", Tone.WARN)
            "review" -> return BotState("Revisar acceso", "No puede iniciar con el acceso guardado. Usa «Renovar acceso».", Tone.WARN)
            "session_conflict" -> return BotState("Reconectando", "Sesión interrumpida. Esperando turno de reconexión.", Tone.WARN)
            "blocked" -> return BotState("Bloqueada por IGG", "IGG rechazó el inicio de sesión. El bot conserva tu configuración.", Tone.BAD)
            "renew" -> return BotState("Actualizar acceso", "Acceso rechazado. Usa «Renovar acceso» para reconectar.", Tone.WARN)
            "import_pending" -> return BotState("Importación pendiente", "Cuenta sin sesión lista. Contacta a soporte.", Tone.NEUTRAL)
        }
        if (raw.bool("migration_start_hold") == true)
            return BotState("En otro equipo", "Conserva su ejecución actual en otro servidor.", Tone.NEUTRAL)
        val connection = raw.str("connection_state")
        if (connection == "maintenance")
            return BotState("Mantenimiento", "Juego en mantenimiento. Reanudará al terminar.", Tone.WARN)
        if (running == false)
            return BotState("Servicio detenido", "Pulsa Iniciar para reanudar su actividad.", Tone.NEUTRAL)

        val current = readingStatus(nowMillis).isCurrent
        // When the reading is not current, the last observed connection is shown only as text and
        // the state is always WARN, even if it said "connected".
        val label = if (!current) when (connection) {
            "connected" -> "Conectado"
            "connecting" -> "Conectando"
            "disconnected" -> "Sin conexión"
            "paused" -> "En pausa"
            "offline", "scheduled_offline" -> "Pausado por horario"
            else -> null
        } else null
        if (!current) return BotState(
            "Sin lectura actual",
            if (label == null) "Sin lectura reciente confirmada del juego." else "Último estado observado: $label.",
            Tone.WARN,
        )

        // A pause is shown as such only with a current reading; a stale pause is reported as "Sin
        // lectura actual" above.
        if (connection == "paused") return BotState("En pausa", "Pausa informada por el servicio.", Tone.WARN)
        return when (connection) {
            "connected" -> BotState("Conectado", "Conexión activa con el juego.", Tone.GOOD)
            "connecting" -> BotState("Conectando", "Confirmando conexión con el juego.", Tone.NEUTRAL)
            "disconnected" -> BotState("Sin conexión", "Sin conexión activa al juego.", Tone.BAD)
            "offline", "scheduled_offline" -> BotState("Pausado por horario", "Desconectado según horario configurado.", Tone.NEUTRAL)
            else -> BotState(
                "Estado desconocido",
                "Todavía no hay lectura confirmada de conexión.",
                Tone.NEUTRAL,
            )
        }
    }

    /** A single user-facing explanation of the current state, or null when none is needed. */
    val stateNotice: String? get() = currentStateNotice()
    fun currentStateNotice(nowMillis: Long = System.currentTimeMillis()): String? {
        val state = currentState(nowMillis)
        // These conditions mirror the early returns in currentState so that the notice equals that
        // state's description. Keep both in sync.
        return when {
            raw.bool("service_blacklisted") == true ||
                accessState in setOf("renew", "import_pending", "blocked", "service_update", "session_conflict", "review") ||
                raw.bool("migration_start_hold") == true ||
                raw.str("connection_state") == "maintenance" -> state.description
            running == false -> "El servicio está detenido. Tus ajustes se conservan."
            !readingStatus(nowMillis).isCurrent -> state.description
            else -> null
        }
    }

    fun hasCurrentReading(nowMillis: Long = System.currentTimeMillis()): Boolean =
        readingStatus(nowMillis).isCurrent

    /** Shield status, only reported while the reading is current. */
    fun currentShieldActive(nowMillis: Long = System.currentTimeMillis()): Boolean? =
        if (hasCurrentReading(nowMillis)) shieldActive else null

    /** Returns true only when there's a current, confirmed and actually-operating connection to the game. */
    fun isCurrentlyConnected(nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (!hasCurrentReading(nowMillis)) return false
        if (raw.bool("service_blacklisted") == true) return false
        if (raw.bool("migration_start_hold") == true) return false
        if (accessState != "ready") return false
        // running == null counts as running; only an explicit false blocks.
        return raw.str("connection_state") == "connected" && running != false
    }

    val neverExpires: Boolean = raw.bool("never_expires") == true
    val plan: String? = raw.str("plan")?.lowercase()
    val subscriptionState: String? = raw.str("subscription_state")?.lowercase()
    val remainingDays: Int? = raw.int_("remaining_days")
    val expirationDate: String? = raw.str("expiration_date")
    val rawLastUpdate: String? = raw.str("last_update")
    /**
     * Keeps the first 16 characters (yyyy-MM-ddTHH:mm) and shows the T as a space.
     */
    val lastUpdate: String? = rawLastUpdate?.take(16)?.replace('T', ' ')

    val mapLabel: String = raw.obj("position")?.let { p -> p.str("map_label") } ?: raw.int_("kingdom")?.let { "K$it" } ?: "Sin mapa"
    val coordinates: String? = raw.obj("position")?.let { p ->
        val x = p.int_("x"); if (x != null) "X:$x · Y:${p.int_("y")}" else null
    }

    val subscriptionInfo: SubscriptionInfo
        get() {
            val formattedDate = formatSpanishDate(expirationDate)
            // An administrative or never-expiring plan wins over any expiry data.
            val administrative = neverExpires || plan == "administrative"
            // A null remainingDays never marks the plan expired on its own. For example, -3 gives
            // "Hace 3 días".
            val expired = subscriptionState == "expired" || ((remainingDays ?: 0) < 0)
            return when {
                administrative -> SubscriptionInfo("Permanente", "Plan administrativo", "Admin", Tone.GOOD)
                expired -> SubscriptionInfo(
                    primary = when {
                        formattedDate != null -> "Venció el $formattedDate"
                        else -> "Vencido"
                    },
                    secondary = remainingDays?.takeIf { it < 0 }?.let {
                        val dayCount = -it
                        if (dayCount == 1) "Hace 1 día" else "Hace $dayCount días"
                    } ?: "Requiere renovación",
                    label = "Vencido",
                    tone = Tone.BAD,
                )
                plan == "demo" || plan == "trial" -> SubscriptionInfo(
                    primary = formattedDate?.let { "Vence el $it" } ?: "Demo activa",
                    secondary = remainingDays?.let {
                        when {
                            // For a demo, zero or negative days means less than a day is left.
                            it <= 0 -> "Menos de 24 h"
                            it == 1 -> "1 día restante"
                            else -> "$it días restantes"
                        }
                    },
                    label = "Demo",
                    tone = if (remainingDays != null && remainingDays <= 1) Tone.WARN else Tone.GOOD,
                )
                // Past this case at least one of formattedDate and remainingDays is non-null, so
                // the fallback primary text below never prints "null días".
                formattedDate == null && remainingDays == null -> SubscriptionInfo(
                    primary = "Desconocido",
                    secondary = "Sin fecha confirmada",
                    label = "Sin fecha",
                    tone = Tone.NEUTRAL,
                )
                else -> SubscriptionInfo(
                    primary = when {
                        formattedDate != null -> "Vence el $formattedDate"
                        remainingDays == 0 -> "Vence hoy"
                        remainingDays == 1 -> "1 día restante"
                        else -> "$remainingDays días restantes"
                    },
                    secondary = if (formattedDate != null && remainingDays != null) {
                        when (remainingDays) {
                            0 -> "Vence hoy"
                            1 -> "1 día restante"
                            else -> "$remainingDays días restantes"
                        }
                    } else null,
                    label = if (remainingDays != null && remainingDays <= 7) "Por vencer" else "Activo",
                    tone = if (remainingDays != null && remainingDays <= 7) Tone.WARN else Tone.GOOD,
                )
            }
        }

    fun readingStatus(nowMillis: Long = System.currentTimeMillis()): ReadingStatus {
        val value = rawLastUpdate?.trim()
        // A missing or blank last_update never counts as a current reading, so every state that
        // depends on freshness falls back to a non-current path.
        if (value.isNullOrBlank()) return ReadingStatus("Sin lectura confirmada", true, Tone.NEUTRAL, false, null)
        val remoteStates = listOfNotNull(
            raw.bool("remote_status_fresh"), raw.bool("reading_fresh"), raw.bool("is_fresh"), raw.bool("fresh_reading"),
        )
        val remoteStale = raw.bool("stale_reading") == true || raw.bool("reading_stale") == true ||
            remoteStates.any { !it }
        // Age is measured from when this device received the payload.
        val localStale = nowMillis - receivedAtMillis > 120_000L
        return when (val millis = parseIsoUtcOrLocal(value)) {
            null -> ReadingStatus("Lectura inválida", true, Tone.WARN, false, null)
            else -> {
                val displayed = formatInstantLima(millis)
                // Order matters. A future timestamp is rejected before staleness is checked, and
                // any remote false flag outweighs a true one. A reading is current only when at
                // least one remote flag is true; with none present it stays unconfirmed.
                when {
                    millis > nowMillis -> ReadingStatus("Lectura futura · $displayed", true, Tone.WARN, false, displayed)
                    remoteStale || localStale -> ReadingStatus("Lectura antigua · $displayed", true, Tone.WARN, false, displayed)
                    remoteStates.any { it } -> ReadingStatus("Última lectura: $displayed", false, Tone.NEUTRAL, true, displayed)
                    else -> ReadingStatus("Lectura sin confirmar · $displayed", true, Tone.WARN, false, displayed)
                }
            }
        }
    }

    fun getServiceText(): String = subscriptionInfo.let {
        if (it.secondary != null) "${it.primary} · ${it.secondary}" else it.primary
    }
    fun getServiceTone(): Tone = subscriptionInfo.tone
}
