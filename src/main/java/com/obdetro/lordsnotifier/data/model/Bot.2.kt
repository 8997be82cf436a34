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

/**
 * Unused in this file; kept alongside the other display settings.
 */
private const val DISPLAY_OBSERVATION_MAX_AGE_MS = 120_000L
/**
 * Backend date-times that carry no zone are read as Lima wall-clock time.
 */
private val LIMA_ZONE: ZoneId = ZoneId.of("America/Lima")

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

private val SPANISH_MONTHS = arrayOf(
    "ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic",
)
/**
 * This only detects a trailing Z or a sign after the time. Anything after the sign is accepted
 * here, and the strict offset formatters below decide whether it is valid.
 */
private val HAS_EXPLICIT_ZONE_REGEX =
    Regex("^\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(?::\\d{2}(?:\\.\\d+)?)?(?:[Zz]|[+-].*)$")

// Hora corta de Lima para lecturas en segundos epoch: "05/07 16:00".
private val limaTime = SimpleDateFormat("dd/MM HH:mm", Locale("es", "PE")).apply {
    // The zone is set explicitly, so the output does not depend on the device's zone.
    timeZone = TimeZone.getTimeZone("America/Lima")
}

// --- accesores null-safe sobre el árbol JSON del backend -----------------

/** Campo de texto (o null si falta / es JSON null / no es primitivo). */
internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive).takeIf { it !is JsonNull }?.contentOrNull

/** Campo booleano (tolera también su representación en texto "true"/"false"). */
internal fun JsonObject.bool(key: String): Boolean? {
    val p = this[key] as? JsonPrimitive ?: return null
    // This also accepts the strings "true" and "false". Any other text yields null.
    return p.booleanOrNull
}

/** Campo numérico entero (tolera también su representación en texto/decimal). */
internal fun JsonObject.int_(key: String): Int? {
    val p = this[key] as? JsonPrimitive ?: return null
    // Decimals are truncated toward zero, so "3.9" gives 3. Values beyond the Int range saturate
    // at Int.MIN_VALUE or Int.MAX_VALUE.
    return p.intOrNull ?: p.doubleOrNull?.toInt()
}

/** Campo numérico largo (p. ej. epoch en segundos, que no cabe en Int). */
internal fun JsonObject.long_(key: String): Long? {
    val p = this[key] as? JsonPrimitive ?: return null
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
    // Only the first 10 characters are used, so "2026-07-05T16:00" becomes "2026-07-05". Anything
    // shorter fails the strict parse and returns null.
    val dateText = rawDate?.trim()?.take(10) ?: return null
    // STRICT with "uuuu" rejects impossible dates such as "2026-02-30" instead of adjusting them.
    val parsed = runCatching { LocalDate.parse(dateText, STRICT_LOCAL_DATE) }.getOrNull()
        ?: return null
    // monthValue is 1..12, so the index is always 0..11.
    return "${parsed.dayOfMonth} ${SPANISH_MONTHS[parsed.monthValue - 1]} ${parsed.year}"
}

/**
 * Epoch (ms) → instante local de Lima en español: "7 jul · 16:00".
 */
fun formatInstantLima(epochMillis: Long): String {
    val zoned = Instant.ofEpochMilli(epochMillis).atZone(LIMA_ZONE)
    val month = SPANISH_MONTHS[zoned.monthValue - 1]
    // Locale.US keeps the digits ASCII whatever the device locale is.
    return "%d %s · %02d:%02d".format(
        Locale.US,
        zoned.dayOfMonth,
        month,
        zoned.hour,
        zoned.minute,
    )
}

fun formatSpanishDateTime(rawDateTime: String?): String? {
    val dateTimeText = rawDateTime?.trim() ?: return null
    // Date-only text such as "2026-07-05" fails the date-time parsers and falls back to "5 jul
    // 2026".
    return parseIsoUtcOrLocal(dateTimeText)?.let(::formatInstantLima)
        ?: formatSpanishDate(dateTimeText)
}

/**
 * Fecha/hora ISO del backend a epoch-millis. Con `Z` u offset explícito se
 * interpreta como instante absoluto; sin zona se interpreta en hora de Lima.
 * Null si el formato no es ISO reconocido — el caller cae a [formatSpanishDate].
 */
fun parseIsoUtcOrLocal(raw: String): Long? {
    val s = raw.trim()
    if (s.isEmpty()) return null
    // The zone check runs first, so text with an offset is never reinterpreted as Lima local time.
    // The parsers are then tried in order: Instant.parse, colon offset, then "+HHMM"/Z.
    if (HAS_EXPLICIT_ZONE_REGEX.matches(s)) {
        return runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(s, STRICT_OFFSET_DATETIME).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(s, STRICT_OFFSET_NO_COLON).toInstant().toEpochMilli() }.getOrNull()
    }
    // Without a zone, the 'T' form is tried first and then the space-separated form.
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
    val l = raw.obj("leader") ?: return null
    val observedAt = l.long_("observed_at")
    val observedTime = observedAt?.let { " · leído " + whenText(it) } ?: ""
    val canRequest = l.bool("can_request") == true
    val request = l.obj("request")
    val requestStatus = request?.str("status")
    val requestAt = request?.long_("at")
    // The window is 86_400 seconds. A requestAt in the future gives a negative difference and
    // still counts as recent.
    val recentDay = requestAt != null && nowSeconds - requestAt < 24 * 60 * 60
    val requestedText = mapOf(
        "requested" to "Resurrección pedida · esperando al bot",
        "pending" to "Resurrección pedida · esperando al bot",
        "sent" to "Resurrección enviada al juego",
        "executed" to "Resurrección enviada al juego",
        "done" to "Resurrección enviada al juego",
        "failed" to "No se pudo pedir la resurrección",
    )[requestStatus]
    // A recent known request overrides the leader status and blocks another request. Unknown
    // request statuses fall through to the status below.
    if (recentDay && requestedText != null) {
        return LeaderInfo(
            text = requestedText + observedTime,
            tone = if (requestStatus == "failed") Tone.BAD else Tone.GOOD,
            canRequest = false,
            requestStatus = requestStatus,
        )
    }

    // Without a status there is no info, even if observed_at is present.
    val status = l.str("status") ?: return null
    val (prefix, tone) = when (status) {
        "free" -> "Líder libre" to Tone.GOOD
        "captured" -> {
            val captor = l.str("captor")
            "Líder capturado" + (captor?.let { " por $it" }.orEmpty()) to Tone.BAD
        }
        "executed" -> {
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
    return LeaderInfo(prefix + observedTime, tone, canRequest, requestStatus)
}
