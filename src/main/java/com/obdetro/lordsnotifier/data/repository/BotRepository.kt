package com.obdetro.lordsnotifier.data.repository

import com.obdetro.lordsnotifier.data.api.LordsApiService
import com.obdetro.lordsnotifier.data.api.NetworkClient
import com.obdetro.lordsnotifier.data.model.Bot
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** Acceso a los bots del panel: cada suspend fun devuelve un Op. */
class BotRepository(private val api: LordsApiService = NetworkClient.api) {

    /**
     * The list is read from "bots", or from "accounts" if "bots" is missing, and bots with a blank
     * iggId are dropped.
     */
    suspend fun bots(fresh: Boolean = false, clientId: String? = null): Op<List<Bot>> = call(
        { api.home(fresh = if (fresh) 1 else null, clientId = clientId) },
    ) { body ->
        (body["bots"] ?: body["accounts"])?.jsonArray
            ?.map { Bot(it.jsonObject) }
            ?.filter { it.iggId.isNotBlank() }
            ?: emptyList()
    }

    /**
     * These calls return the response body unchanged.
     */
    suspend fun config(igg: String) = call({ api.config(igg) }) { it }
    suspend fun operativa(igg: String) = call({ api.operativa(igg) }) { it }
    suspend fun familiars(igg: String) = call({ api.familiars(igg) }) { it }
    suspend fun saveFamiliars(igg: String, payload: JsonObject) = call({ api.saveFamiliars(igg, payload) }) { it }
    suspend fun guildfestInventory(igg: String) = call({ api.guildfestInventory(igg) }) { it }
    suspend fun bank(igg: String) = call({ api.bank(igg) }) { it }
    suspend fun darknestRecommendations(igg: String) = call({ api.darknestRecommendations(igg) }) { it }

    suspend fun arenaChallenge(igg: String, targetIndex: Int) = call(
        { api.arenaChallenge(igg, JsonObject(mapOf("target_index" to JsonPrimitive(targetIndex)))) }
    ) { it }

    /** Guarda cambios de configuración descartando las claves con turf/territory:
     *  aunque un llamador mande una clave prohibida, nunca sale en el payload. */
    suspend fun saveChanges(igg: String, changes: Map<String, JsonElement>): Op<JsonObject> {
        // Keys containing "turf" or "territory" anywhere are dropped, so "guild_turf_x" never
        // reaches the payload.
        val safe = changes.filterKeys { !Regex("turf|territory").containsMatchIn(it) }
        // An empty map, or one where every key was filtered out, fails here without any request
        // being sent.
        if (safe.isEmpty()) return Op.Fail("No hay cambios para guardar.")
        return call({ api.saveConfig(igg, JsonObject(safe)) }) { it }
    }

    /** Revivir Líder: una POST con request_id generado en el llamador; si la
     *  respuesta se pierde, se reintenta con el MISMO request_id para no
     *  ejecutarla dos veces. */
    suspend fun reviveLeader(igg: String, requestId: String): Op<JsonObject> {
        return try {
            val resp = api.reviveLeader(igg, JsonObject(mapOf("request_id" to JsonPrimitive(requestId))))
            val body = resp.body()
            // A success code with an empty body still counts as failure, and a 401 is flagged
            // separately.
            if (resp.isSuccessful && body != null) Op.Ok(body)
            else Op.Fail(resp.errorMessage(), resp.code() == 401)
        } catch (e: Exception) {
            // Any exception, including a timeout after sending, may mean the panel already ran it,
            // so the failure is marked uncertain and the caller should retry with the same
            // requestId.
            Op.Fail(
                "Sin respuesta clara del panel. Si vuelves a pulsar se usará la misma petición, sin duplicarla.",
                uncertain = true,
            )
        }
    }
    suspend fun leader(igg: String) = call({ api.leader(igg) }) { it }
    suspend fun start(igg: String) = call({ api.start(igg) }) { it }
    suspend fun stop(igg: String) = call({ api.stop(igg) }) { it }
    suspend fun resume(igg: String) = call({ api.resume(igg) }) { it }
}
