/*
 * Checks how Bot turns a raw JSON payload into displayed state, reading status, subscription texts
 * and leader info, against a fixed clock. Every bot gets igg_id "1" plus the given fields and is
 * received one second before now unless a test says otherwise. The helpers reduce each result to
 * the title, texts and tone being compared.
 */
package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class BotRulesTest {
    /**
     * 21:00 UTC is 16:00 in Lima (UTC-5), so the 15:59 -05:00 reading in fresh is one minute old.
     */
    private val now = Instant.parse("2030-07-05T21:00:00Z").toEpochMilli() // 16:00 in Lima
    private val fresh = """"last_update":"2030-07-05T15:59:00-05:00","reading_fresh":true"""

    /**
     * With an empty string the object holds only igg_id, so no trailing comma is added.
     */
    private fun bot(fields: String, receivedAt: Long = now - 1_000) =
        Bot(Json.parseToJsonElement("""{"igg_id":"1"${if (fields.isEmpty()) "" else ",$fields"}}""").jsonObject, receivedAt)

    private fun state(fields: String) = bot(fields).currentState(now).let { it.title to it.tone }
    private fun reading(fields: String, receivedAt: Long = now - 1_000) = bot(fields, receivedAt).readingStatus(now)
    private fun sub(fields: String) = bot(fields).subscriptionInfo.let { listOf(it.label, it.primary, it.secondary, it.tone) }

    @Test
    fun stateFollowsItsPriorityOrder() {
        // A blacklist beats an access problem, access beats the legacy flags, and those beat the connection.
        assertEquals("Servicio de baja" to Tone.NEUTRAL, state(""""service_blacklisted":true,"access_state":"renew",$fresh"""))
        // An access review outranks migration_deferred, and migration_deferred with running false
        // still outranks the stopped state.
        assertEquals("Revisar acceso" to Tone.WARN, state(""""access_state":"review","migration_deferred":true"""))
        assertEquals("Importación pendiente" to Tone.NEUTRAL, state(""""migration_deferred":true,"running":false"""))
        // credentials_pending alone gives the same access warning as access_state review.
        assertEquals("Revisar acceso" to Tone.WARN, state(""""credentials_pending":true"""))
        assertEquals("Mantenimiento" to Tone.WARN, state(""""connection_state":"maintenance","running":false"""))
        // A stopped bot reports stopped even with a fresh connected reading, and only then carries
        // a notice; with running absent the notice is null.
        val stopped = bot(""""running":false,"connection_state":"connected",$fresh""")
        assertEquals("Servicio detenido", stopped.currentState(now).title)
        assertEquals("El servicio está detenido. Tus ajustes se conservan.", stopped.currentStateNotice(now))
        assertEquals("Conectado" to Tone.GOOD, state(""""running":true,"connection_state":"connected",$fresh"""))
        assertNull(bot(""""connection_state":"connected",$fresh""").currentStateNotice(now))

        // Without a current reading the last connection is only reported, always as a warning.
        val stale = bot(""""connection_state":"connected","last_update":"2030-07-05T15:59:00-05:00"""").currentState(now)
        assertEquals(BotState("Sin lectura actual", "Último estado observado: Conectado.", Tone.WARN), stale)

        // A pause counts (and offers Reanudar) only with a current reading.
        assertEquals("En pausa", state(""""connection_state":"paused",$fresh""").first)
        // pausedByPlayer takes no time argument, so these payloads use the real clock: an update
        // one minute old, received just now, differing only in reading_fresh.
        val live = """"connection_state":"paused","last_update":"${Instant.now().minusSeconds(60)}""""
        assertTrue(bot("""$live,"reading_fresh":true""", System.currentTimeMillis()).pausedByPlayer)
        assertFalse(bot(live, System.currentTimeMillis()).pausedByPlayer)

        // Connected and shield counts only trust current, ready, running bots.
        assertTrue(bot(""""connection_state":"connected",$fresh""").isCurrentlyConnected(now))
        // Either an access problem or a stopped service removes a fresh connected bot from the
        // connected count.
        assertFalse(bot(""""connection_state":"connected","access_state":"renew",$fresh""").isCurrentlyConnected(now))
        assertFalse(bot(""""connection_state":"connected","running":false,$fresh""").isCurrentlyConnected(now))
        assertEquals(false, bot(""""shield_active":false,$fresh""").currentShieldActive(now))
        // Without a fresh flag the shield flag is not trusted and comes back null rather than
        // false.
        assertNull(bot(""""shield_active":false,"last_update":"2030-07-05T15:59:00-05:00"""").currentShieldActive(now))
    }

    @Test
    fun readingIsCurrentOnlyWhenConfirmedRecentAndNotFuture() {
        val current = reading(fresh)
        assertTrue(current.isCurrent)
        assertEquals("Última lectura: 5 jul · 15:59", current.text)
        // Lima wall-clock time without a zone reads the same instant.
        assertEquals("Última lectura: 5 jul · 15:59", reading(""""last_update":"2030-07-05T15:59","is_fresh":true""").text)
        // A fresh flag without last_update, a last_update without a fresh flag, and an unparsable
        // date each get their own text.
        assertEquals("Sin lectura confirmada", reading(""""reading_fresh":true""").text)
        assertEquals("Lectura sin confirmar · 5 jul · 15:59", reading(""""last_update":"2030-07-05T15:59:00-05:00"""").text)
        assertEquals("Lectura inválida", reading(""""last_update":"ayer","reading_fresh":true""").text)
        // 21:05 UTC is 16:05 in Lima, five minutes after now, so the reading is marked future.
        assertEquals("Lectura futura · 5 jul · 16:05", reading(""""last_update":"2030-07-05T21:05:00Z","reading_fresh":true""").text)
        // Any false or stale flag outweighs a true one; so does a payload received over 2 minutes ago.
        assertFalse(reading("""$fresh,"is_fresh":false""").isCurrent)
        assertFalse(reading("""$fresh,"stale_reading":true""").isCurrent)
        // 121 s since receipt is past the 2-minute limit; 119 s is within it.
        assertEquals("Lectura antigua · 5 jul · 15:59", reading(fresh, receivedAt = now - 121_000).text)
        assertTrue(reading(fresh, receivedAt = now - 119_000).isCurrent)
    }

    @Test
    fun subscriptionTexts() {
        // never_expires wins over an expired subscription_state.
        assertEquals(listOf("Admin", "Permanente", "Plan administrativo", Tone.GOOD), sub(""""never_expires":true,"subscription_state":"expired""""))
        // Negative remaining_days reads as days past the expiration date: -3 with 2 July gives
        // Hace 3 días.
        assertEquals(listOf("Vencido", "Venció el 2 jul 2030", "Hace 3 días", Tone.BAD), sub(""""remaining_days":-3,"expiration_date":"2030-07-02""""))
        assertEquals(listOf("Vencido", "Vencido", "Requiere renovación", Tone.BAD), sub(""""subscription_state":"expired""""))
        // Zero days with a date reads as under a day left; plans trial and demo are both labelled
        // Demo.
        assertEquals(listOf("Demo", "Vence el 6 jul 2030", "Menos de 24 h", Tone.WARN), sub(""""plan":"trial","remaining_days":0,"expiration_date":"2030-07-06""""))
        assertEquals(listOf("Demo", "Demo activa", "5 días restantes", Tone.GOOD), sub(""""plan":"demo","remaining_days":5"""))
        assertEquals(listOf("Sin fecha", "Desconocido", "Sin fecha confirmada", Tone.NEUTRAL), sub(""))
        // An expiration with a time part is shown by its date; 7 days left is still a warning, 30
        // is Activo.
        assertEquals(listOf("Por vencer", "Vence el 12 jul 2030", "7 días restantes", Tone.WARN), sub(""""remaining_days":7,"expiration_date":"2030-07-12T00:00:00""""))
        assertEquals(listOf("Por vencer", "Vence hoy", null, Tone.WARN), sub(""""remaining_days":0"""))
        assertEquals(listOf("Activo", "30 días restantes", null, Tone.GOOD), sub(""""remaining_days":30"""))
        assertEquals("Vence el 12 jul 2030 · 7 días restantes", bot(""""remaining_days":7,"expiration_date":"2030-07-12"""").getServiceText())
    }

    @Test
    fun leaderOffersReviveUnlessARequestIsRecent() {
        // leaderInfo takes seconds, not milliseconds.
        val nowS = now / 1000
        fun leader(json: String) = bot(""""leader":$json""").leaderInfo(nowS)
        val executed = leader("""{"status":"executed","can_request":true}""")!!
        assertEquals("Líder ejecutado · resurrección gratis disponible", executed.text)
        assertTrue(executed.canRequest)
        val asked = leader("""{"status":"executed","can_request":true,"request":{"status":"pending","at":${nowS - 60}}}""")!!
        assertEquals("Resurrección pedida · esperando al bot" to false, asked.text to asked.canRequest)
        // A pending request 60 s old hides the offer; one 90_000 s (25 h) old offers it again.
        assertTrue(leader("""{"status":"executed","can_request":true,"request":{"status":"pending","at":${nowS - 90_000}}}""")!!.canRequest)
        assertEquals("Líder capturado por Zed", leader("""{"status":"captured","captor":"Zed"}""")!!.text)
        // A leader object with only observed_at and no status yields no info.
        assertNull(leader("""{"observed_at":$nowS}"""))
    }
}
