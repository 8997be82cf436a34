/*
 * Turns one account's JSON payload into display values: status titles, notices, subscription text,
 * map position and leader information, with Spanish wording and America/Lima times. `Bot` wraps
 * the immutable `raw` object together with the time this device received it. Several methods
 * depend on one another: `currentState`, `currentStateNotice`, `isCurrentlyConnected`,
 * `pausedByPlayer` and `currentShieldActive` all rely on `readingStatus`, which in turn depends on
 * `parseIsoUtcOrLocal` and `receivedAtMillis`. The null-safe `JsonObject` accessors at the end
 * read every field, so wrong or missing JSON types become null rather than throwing.
 */
package com.obdetro.lordsnotifier.data.model

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.ResolverStyle
import java.time.temporal.ChronoField
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** A monitored account (one bot), built from the service payload. */
data class Bot(
    val raw: JsonObject,
    val receivedAtMillis: Long = System.currentTimeMillis(),
) {
    /**
     * Adds or replaces the `leader` key in a copy of `raw`. Because `copy` keeps
     * `receivedAtMillis`, a leader update doesn't reset the clock that `readingStatus` uses to
     * judge the age of a reading.
     */
    fun withLeader(leader: JsonObject): Bot = copy(raw = JsonObject(raw + ("leader" to leader)))
    /**
     * True only when `leader` is an object whose `engine_ready` reads as boolean true. A missing
     * leader, a leader that isn't an object, or a missing flag all give false.
     */
    val leaderKnown: Boolean get() = (raw.obj("leader")?.bool("engine_ready") == true)

    /**
     * Stored vals like this one are read once, at construction. The getters below re-read `raw`
     * and the clock on every access, so only their time-dependent results can change between
     * calls.
     */
    val iggId: String = raw.str("igg_id").orEmpty()

    /**
     * A missing or blank `name` falls back to a label built from `iggId`.
     */
    val name: String = raw.str("name")?.takeIf { it.isNotBlank() } ?: "Cuenta $iggId"
    val guildTag: String? =
        raw.str("guild_tag")?.takeIf { it.isNotBlank() }

    /**
     * `long_` also accepts numbers sent as text or as decimals; a decimal is truncated.
     */
    val gems: Long? =
        raw.long_("gems")

    val shieldActive: Boolean? =
        raw.bool("shield_active")

    val running: Boolean? =
        raw.bool("running")

    /**
     * The order of the checks sets precedence. `service_blacklisted` overrides everything, and a
     * non-blank `access_state` overrides the legacy flags. For example, `access_state` "blocked"
     * together with `credentials_pending` true yields "blocked". The explicit value is returned
     * exactly as sent, without trimming or lowercasing.
     */
    val accessState: String
        get() = when {
            raw.bool("service_blacklisted") == true -> "cancelled"
            !raw.str("access_state").isNullOrBlank() -> raw.str("access_state")!!
            // Without an explicit access_state, fall back to the legacy flags.
            raw.bool("migration_deferred") == true -> "import_pending"
            raw.bool("credentials_pending") == true -> "review"
            else -> "ready"
        }
    /**
     * These are the two access states in which the user is sent to «Renovar acceso».
     */
    val needsRenewal: Boolean get() = accessState == "renew" || accessState == "review"

    /** True only when the service reports a pause and the reading is current. */
    val pausedByPlayer: Boolean get() = raw.str("connection_state") == "paused" && hasCurrentReading()

    /**
     * Reads the clock on each access, so two reads can differ once the reading ages past the
     * limit.
     */
    val state: BotState get() = currentState()

    /** Derives the displayed state from the payload, checked against the given time. */
    fun currentState(nowMillis: Long = System.currentTimeMillis()): BotState {
        // Precedence runs as follows: blacklist, then known access states, migration hold,
        // maintenance, stopped service, stale reading, pause, and finally the plain connection
        // value. An accessState of "ready", or any unlisted value, falls through the `when`.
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

        // When the reading isn't current, the last connection value appears only in the
        // description. For example, a stale reading with "connected" gives the title "Sin lectura
        // actual", the description "Último estado observado: Conectado." and WARN.
        val current = readingStatus(nowMillis).isCurrent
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

        // A pause is checked only after freshness, so a stale pause shows as "Sin lectura actual"
        // rather than "En pausa".
        if (connection == "paused") return BotState("En pausa", "Pausa informada por el servicio.", Tone.WARN)
        // A missing or unrecognized `connection_state` ends as "Estado desconocido".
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
    /**
     * The first condition mirrors the early returns of `currentState`, so the notice repeats that
     * state's description. A stopped service gets its own text, and a stale reading again uses the
     * state description. A current reading in an ordinary connection state, paused included,
     * yields null.
     */
    fun currentStateNotice(nowMillis: Long = System.currentTimeMillis()): String? {
        val state = currentState(nowMillis)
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

    /**
     * Shared freshness test used by the pause, shield and connection checks.
     */
    fun hasCurrentReading(nowMillis: Long = System.currentTimeMillis()): Boolean =
        readingStatus(nowMillis).isCurrent

    /** Shield status, only reported while the reading is current. */
    fun currentShieldActive(nowMillis: Long = System.currentTimeMillis()): Boolean? =
        if (hasCurrentReading(nowMillis)) shieldActive else null

    /** Returns true only when there's a current, confirmed and actually-operating connection to the game. */
    fun isCurrentlyConnected(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // All of these checks must pass. `running` being null doesn't block, but `accessState`
        // must equal "ready" exactly, so an unrecognized `access_state` value gives false.
        if (!hasCurrentReading(nowMillis)) return false
        if (raw.bool("service_blacklisted") == true) return false
        if (raw.bool("migration_start_hold") == true) return false
        if (accessState != "ready") return false
        return raw.str("connection_state") == "connected" && running != false
    }

    /**
     * Only a boolean true (or its text form) counts; a missing field means false.
     */
    val neverExpires: Boolean = raw.bool("never_expires") == true
    /**
     * Plan and subscription state are lowercased here so that sent values like "Demo" or "EXPIRED"
     * match the comparisons in `subscriptionInfo`.
     */
    val plan: String? = raw.str("plan")?.lowercase()
    val subscriptionState: String? = raw.str("subscription_state")?.lowercase()
    /**
     * `int_` truncates decimals toward zero, so -0.5 becomes 0 and doesn't count as expired.
     */
    val remainingDays: Int? = raw.int_("remaining_days")
    val expirationDate: String? = raw.str("expiration_date")
    val rawLastUpdate: String? = raw.str("last_update")
    /**
     * Keeps the first 16 characters (date, hour and minute) and turns the T into a space. Any
     * seconds or offset are dropped without zone conversion, unlike `readingStatus`, which
     * converts to Lima time.
     */
    val lastUpdate: String? = rawLastUpdate?.take(16)?.replace('T', ' ')

    /**
     * Uses `position.map_label` first. If the position or its label is missing, it uses the
     * kingdom number with a K prefix (kingdom 12 gives "K12"), and otherwise "Sin mapa".
     */
    val mapLabel: String = raw.obj("position")?.let { p -> p.str("map_label") } ?: raw.int_("kingdom")?.let { "K$it" } ?: "Sin mapa"
    /**
     * Null when `position` or its `x` is missing.
     */
    val coordinates: String? = raw.obj("position")?.let { p ->
        val x = p.int_("x"); if (x != null) "X:$x · Y:${p.int_("y")}" else null
    }

    val subscriptionInfo: SubscriptionInfo
        get() {
            // The `when` order gives precedence: administrative, then expired, demo/trial, no data
            // at all, and finally an active plan.
            val formattedDate = formatSpanishDate(expirationDate)
            val administrative = neverExpires || plan == "administrative"
            // A null `remainingDays` counts as 0 here, so it never marks a plan as expired by
            // itself.
            val expired = subscriptionState == "expired" || ((remainingDays ?: 0) < 0)
            return when {
                administrative -> SubscriptionInfo("Permanente", "Plan administrativo", "Admin", Tone.GOOD)
                expired -> SubscriptionInfo(
                    primary = when {
                        formattedDate != null -> "Venció el $formattedDate"
                        else -> "Vencido"
                    },
                    secondary = remainingDays?.takeIf { it < 0 }?.let {
                        // Negating the count turns -3 into "Hace 3 días", while -1 gets the
                        // singular form.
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
                            // Negative counts were already taken by the expired branch, so this
                            // case in practice means 0 days, shown as under 24 hours. The tone
                            // turns to WARN at 1 day or less.
                            it <= 0 -> "Menos de 24 h"
                            it == 1 -> "1 día restante"
                            else -> "$it días restantes"
                        }
                    },
                    label = "Demo",
                    tone = if (remainingDays != null && remainingDays <= 1) Tone.WARN else Tone.GOOD,
                )
                // Reached only when neither a parsable date nor a day count exists.
                formattedDate == null && remainingDays == null -> SubscriptionInfo(
                    primary = "Desconocido",
                    secondary = "Sin fecha confirmada",
                    label = "Sin fecha",
                    tone = Tone.NEUTRAL,
                )
                else -> SubscriptionInfo(
                    primary = when {
                        // The earlier branch handles both values being null, so if there is no
                        // date here, `remainingDays` is non-null and the day text never shows
                        // "null".
                        formattedDate != null -> "Vence el $formattedDate"
                        remainingDays == 0 -> "Vence hoy"
                        remainingDays == 1 -> "1 día restante"
                        else -> "$remainingDays días restantes"
                    },
                    secondary = if (formattedDate != null && remainingDays != null) {
                        // The count is repeated as secondary only when the date already fills
                        // primary. The label and tone switch to "Por vencer" and WARN at 7 days or
                        // fewer; for example, 5 days gives WARN, while a date with no count gives
                        // "Activo".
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

    /**
     * Returns the reading text, tone, display time and `isCurrent`. Only the branch marked below
     * yields a current reading.
     */
    fun readingStatus(nowMillis: Long = System.currentTimeMillis()): ReadingStatus {
        val value = rawLastUpdate?.trim()
        // A missing or blank `last_update` is never current.
        if (value.isNullOrBlank()) return ReadingStatus("Sin lectura confirmada", true, Tone.NEUTRAL, false, null)
        // Collects whichever of these four freshness flags are present. Any false among them marks
        // the reading stale, and at least one true is needed for it to be current.
        val remoteStates = listOfNotNull(
            raw.bool("remote_status_fresh"), raw.bool("reading_fresh"), raw.bool("is_fresh"), raw.bool("fresh_reading"),
        )
        val remoteStale = raw.bool("stale_reading") == true || raw.bool("reading_stale") == true ||
            remoteStates.any { !it }
        // Age is measured from when this device received the payload.
        val localStale = nowMillis - receivedAtMillis > DISPLAY_OBSERVATION_MAX_AGE_MS
        // The local age counts regardless of the remote flags. For example, with a payload
        // received at time T and `nowMillis` at T + 120001, the reading is stale.
        return when (val millis = parseIsoUtcOrLocal(value)) {
            null -> ReadingStatus("Lectura inválida", true, Tone.WARN, false, null)
            else -> {
                val displayed = formatInstantLima(millis)
                when {
                    // A timestamp later than now is rejected before staleness is tested.
                    millis > nowMillis -> ReadingStatus("Lectura futura · $displayed", true, Tone.WARN, false, displayed)
                    remoteStale || localStale -> ReadingStatus("Lectura antigua · $displayed", true, Tone.WARN, false, displayed)
                    // This is the only current outcome: the time parses, it isn't in the future,
                    // it isn't stale, and at least one remote freshness flag is true.
                    remoteStates.any { it } -> ReadingStatus("Última lectura: $displayed", false, Tone.NEUTRAL, true, displayed)
                    else -> ReadingStatus("Lectura sin confirmar · $displayed", true, Tone.WARN, false, displayed)
                }
            }
        }
    }

    /**
     * Joins primary and secondary with " · " when a secondary exists.
     */
    fun getServiceText(): String = subscriptionInfo.let {
        if (it.secondary != null) "${it.primary} · ${it.secondary}" else it.primary
    }
    fun getServiceTone(): Tone = subscriptionInfo.tone
}

/**
 * How long after it is received a reading still counts as current.
 */
private const val DISPLAY_OBSERVATION_MAX_AGE_MS = 120_000L
/**
 * Used both for zone-less backend times and for every displayed instant.
 */
private val LIMA_ZONE: ZoneId = ZoneId.of("America/Lima")

/**
 * With `uuuu` and the STRICT resolver, an impossible date such as the 31st of a 30-day month fails
 * to parse instead of being adjusted.
 */
private val STRICT_LOCAL_DATE: DateTimeFormatter =
    DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)

// Backend fechas/horas locales (Lima, sin zona) en ISO:
// 2026-07-05T16:00 | 2026-07-05T16:00:00 | 2026-07-05 16:00 | 2026-07-05T16:00:00.123
private val STRICT_LOCAL_DATETIME_T: DateTimeFormatter = DateTimeFormatterBuilder()
    .appendPattern("uuuu-MM-dd'T'HH:mm")
    .optionalStart().appendPattern(":ss").optionalEnd()
    .optionalStart()
    .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
    .optionalEnd()
    .toFormatter(Locale.US)
    .withResolverStyle(ResolverStyle.STRICT)

/**
 * Matches the T variant except for a space separator. Seconds and a fraction of 1 to 9 digits
 * after a decimal point are optional in both.
 */
private val STRICT_LOCAL_DATETIME_SPACE: DateTimeFormatter = DateTimeFormatterBuilder()
    .appendPattern("uuuu-MM-dd HH:mm")
    .optionalStart().appendPattern(":ss").optionalEnd()
    .optionalStart()
    .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
    .optionalEnd()
    .toFormatter(Locale.US)
    .withResolverStyle(ResolverStyle.STRICT)

// Con offset: 2026-07-05T16:00:00-05:00 / +00:00
private val STRICT_OFFSET_DATETIME: DateTimeFormatter = DateTimeFormatterBuilder()
    .appendPattern("uuuu-MM-dd")
    .appendPattern("['T'][' ']")
    .appendPattern("HH:mm")
    .optionalStart().appendPattern(":ss").optionalEnd()
    .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
    .appendOffsetId()
    .toFormatter(Locale.US)
    .withResolverStyle(ResolverStyle.STRICT)

// Con offset sin dos puntos: 2026-07-05T16:00:00-0500 / Z
private val STRICT_OFFSET_NO_COLON: DateTimeFormatter = DateTimeFormatterBuilder()
    .appendPattern("uuuu-MM-dd")
    .appendPattern("['T'][' ']")
    .appendPattern("HH:mm")
    .optionalStart().appendPattern(":ss").optionalEnd()
    .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
    .appendOffset("+HHMM", "Z")
    .toFormatter(Locale.US)
    .withResolverStyle(ResolverStyle.STRICT)

/**
 * Indexed by `monthValue - 1`, so January is index 0.
 */
private val SPANISH_MONTHS = arrayOf(
    "ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic",
)
/**
 * Only decides which parsers run: date, then T or space, time with optional seconds and fraction,
 * then Z/z or any text after a sign. A match commits to the zoned parsers, and if they all fail,
 * no local parsing is tried.
 */
private val HAS_EXPLICIT_ZONE_REGEX =
    Regex("^\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(?::\\d{2}(?:\\.\\d+)?)?(?:[Zz]|[+-].*)$")

// Hora corta de Lima para lecturas en segundos epoch: "05/07 16:00".
private val limaTime = SimpleDateFormat("dd/MM HH:mm", Locale("es", "PE")).apply {
    // Fixes the zone so that short times are always shown in Lima time, whatever the device zone
    // is.
    timeZone = TimeZone.getTimeZone("America/Lima")
}

// --- accesores null-safe sobre el árbol JSON del backend -----------------

/** Campo de texto (o null si falta / es JSON null / no es primitivo). */
internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive).takeIf { it !is JsonNull }?.contentOrNull

/** Campo booleano (tolera también su representación en texto "true"/"false"). */
internal fun JsonObject.bool(key: String): Boolean? {
    // An object, an array or a missing key returns null. Otherwise the result is whatever
    // `booleanOrNull` makes of the content.
    val p = this[key] as? JsonPrimitive ?: return null
    return p.booleanOrNull
}

/** Campo numérico entero (tolera también su representación en texto/decimal). */
internal fun JsonObject.int_(key: String): Int? {
    val p = this[key] as? JsonPrimitive ?: return null
    // Whole-number content is read directly. Other numeric content goes through Double and is
    // truncated, so "3.7" gives 3, and values beyond the Int range saturate at its limits.
    return p.intOrNull ?: p.doubleOrNull?.toInt()
}

/** Campo numérico largo (p. ej. epoch en segundos, que no cabe en Int). */
internal fun JsonObject.long_(key: String): Long? {
    val p = this[key] as? JsonPrimitive ?: return null
    // Same fallback as `int_`, with Long bounds, for values such as epoch seconds.
    return p.longOrNull ?: p.doubleOrNull?.toLong()
}

/** Subobjeto null-safe: null si falta o si el campo no es un objeto JSON. */
internal fun JsonObject.obj(key: String): JsonObject? =
    runCatching { this[key]?.jsonObject }.getOrNull()

/**
 * Fecha de backend a legible: "7 jul 2026". Sólo se usan los primeros
 * 10 caracteres ("YYYY-MM-DD").
 */
fun formatSpanishDate(rawDate: String?): String? {
    // Only the first 10 characters after trimming are parsed, so a full timestamp still yields its
    // date.
    val dateText = rawDate?.trim()?.take(10) ?: return null
    val parsed = runCatching { LocalDate.parse(dateText, STRICT_LOCAL_DATE) }.getOrNull()
        ?: return null
    // The month goes through `SPANISH_MONTHS`: month 7 gives "jul", with the day unpadded.
    return "${parsed.dayOfMonth} ${SPANISH_MONTHS[parsed.monthValue - 1]} ${parsed.year}"
}

/**
 * Epoch (ms) → instante local de Lima en español: "7 jul · 16:00".
 */
fun formatInstantLima(epochMillis: Long): String {
    // `Locale.US` keeps ASCII digits, and %02d pads the fields, so hour 9 with minute 5 prints
    // "09:05".
    val zoned = Instant.ofEpochMilli(epochMillis).atZone(LIMA_ZONE)
    val month = SPANISH_MONTHS[zoned.monthValue - 1]
    return "%d %s · %02d:%02d".format(
        Locale.US,
        zoned.dayOfMonth,
        month,
        zoned.hour,
        zoned.minute,
    )
}

/**
 * Tries a full timestamp first and falls back to date-only text, so a value with just a date still
 * displays. A null input returns null.
 */
fun formatSpanishDateTime(rawDateTime: String?): String? {
    val dateTimeText = rawDateTime?.trim() ?: return null
    return parseIsoUtcOrLocal(dateTimeText)?.let(::formatInstantLima)
        ?: formatSpanishDate(dateTimeText)
}

/**
 * Fecha/hora ISO del backend a epoch-millis. Con `Z` u offset explícito se
 * interpreta como instante absoluto; sin zona se interpreta en hora de Lima.
 * Null si el formato no es ISO reconocido — el caller cae a [formatSpanishDate].
 */
fun parseIsoUtcOrLocal(raw: String): Long? {
    // Trimming here makes the regex and every parser see the same text.
    val s = raw.trim()
    if (s.isEmpty()) return null
    if (HAS_EXPLICIT_ZONE_REGEX.matches(s)) {
        // The three zoned attempts run in turn, and the first to succeed wins. Offsets with and
        // without a colon are covered.
        return runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(s, STRICT_OFFSET_DATETIME).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(s, STRICT_OFFSET_NO_COLON).toInstant().toEpochMilli() }.getOrNull()
    }
    // Zone-less text is taken as Lima local time, first with the T separator and then with a
    // space.
    return runCatching {
        LocalDateTime.parse(s, STRICT_LOCAL_DATETIME_T).atZone(LIMA_ZONE).toInstant().toEpochMilli()
    }.getOrNull() ?: runCatching {
        LocalDateTime.parse(s, STRICT_LOCAL_DATETIME_SPACE).atZone(LIMA_ZONE).toInstant().toEpochMilli()
    }.getOrNull()
}

/** Segundos epoch → hora corta de Lima, o "" si no hay valor. */
private fun whenText(seconds: Long?): String =
    seconds?.let { limaTime.format(Date(it * 1000)) } ?: ""

/** Información del Líder. Devuelve null cuando el backend no trae un estado reconocido. */
internal fun Bot.leaderInfo(nowSeconds: Long = System.currentTimeMillis() / 1000): LeaderInfo? {
    // Without a `leader` object there is no leader information.
    val l = raw.obj("leader") ?: return null
    val observedAt = l.long_("observed_at")
    val observedTime = observedAt?.let { " · leído " + whenText(it) } ?: ""
    val canRequest = l.bool("can_request") == true
    val request = l.obj("request")
    val requestStatus = request?.str("status")
    val requestAt = request?.long_("at")
    // The window is 24 hours counted in seconds, matching the epoch-second `at` field and
    // `nowSeconds`.
    val recentDay = requestAt != null && nowSeconds - requestAt < 24 * 60 * 60
    // Several backend statuses share one text. Any other or missing status yields null and skips
    // the request branch.
    val requestedText = mapOf(
        "requested" to "Resurrección pedida · esperando al bot",
        "pending" to "Resurrección pedida · esperando al bot",
        "sent" to "Resurrección enviada al juego",
        "executed" to "Resurrección enviada al juego",
        "done" to "Resurrección enviada al juego",
        "failed" to "No se pudo pedir la resurrección",
    )[requestStatus]
    // A recent recognized request takes priority over the leader status, with `canRequest` forced
    // to false. For example, a request at now - 3600 with status "sent" shows "Resurrección
    // enviada al juego" plus the read time, with tone GOOD, and only "failed" gets BAD.
    if (recentDay && requestedText != null) {
        return LeaderInfo(
            text = requestedText + observedTime,
            tone = if (requestStatus == "failed") Tone.BAD else Tone.GOOD,
            canRequest = false,
            requestStatus = requestStatus,
        )
    }

    // A leader with no `status` returns null, even if `observed_at` is present.
    val status = l.str("status") ?: return null
    val (prefix, tone) = when (status) {
        "free" -> "Líder libre" to Tone.GOOD
        "captured" -> {
            val captor = l.str("captor")
            "Líder capturado" + (captor?.let { " por $it" }.orEmpty()) to Tone.BAD
        }
        "executed" -> {
            // The free-resurrection text appears only when the backend also reports `can_request`
            // as true.
            val text = if (canRequest) {
                "Líder ejecutado · resurrección gratis disponible"
            } else {
                "Líder ejecutado"
            }
            text to Tone.BAD
        }
        "unknown" -> "Líder sin lectura reciente" to Tone.NEUTRAL
        else -> return null
    }
    // The read-time suffix is appended to every recognized status; `canRequest` and
    // `requestStatus` pass through unchanged.
    return LeaderInfo(prefix + observedTime, tone, canRequest, requestStatus)
}
