package com.obdetro.lordsnotifier.data.repository

import com.obdetro.lordsnotifier.data.api.LordsApiService
import com.obdetro.lordsnotifier.data.api.NetworkClient
import com.obdetro.lordsnotifier.data.model.Bot
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.Response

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

/** Builds a user-facing message from the panel's error body, hiding server stack traces and paths. */
fun <T> Response<T>.errorMessage(): String {
    // If the error body can't be read, it becomes empty, the JSON parse then fails, and the
    // message falls back to the status code.
    val body = runCatching { errorBody()?.string().orEmpty() }.getOrDefault("")
    val serverError = runCatching {
        NetworkClient.json.parseToJsonElement(body).jsonObject["error"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()
    // The server's text is shown only when it carries no stack-trace, Windows-path or log-file
    // marker.
    if (serverError != null && !serverError.contains("Traceback") && !serverError.contains("C:\\") &&
        !serverError.contains("instance.log")
    ) return serverError
    return when {
        code() == 401 -> "Tu sesión venció. Vuelve a entrar."
        code() >= 500 -> "El panel no pudo completar la acción (${code()}). Inténtalo más tarde."
        else -> "No se pudo completar la acción (${code()})."
    }
}

/** Performs a panel call; an `error` field in a 2xx body is still a failure. */
suspend fun <T> call(
    block: suspend () -> Response<JsonObject>,
    map: (JsonObject) -> T,
): Op<T> = try {
    val resp = block()
    val parseBody = resp.body()
    // A 2xx with no body still fails. On 5xx the action may already have run, so a retry is
    // flagged as possibly repeating it.
    when {
        resp.isSuccessful && parseBody != null -> {
            // A null, object or array `error` yields null here and counts as success.
            val serverError = parseBody["error"]?.let {
                runCatching { it.jsonPrimitive.contentOrNull }.getOrNull()
            }
            if (serverError != null) Op.Fail(serverError) else Op.Ok(map(parseBody))
        }

        else -> Op.Fail(resp.errorMessage(), unauthorized = resp.code() == 401, uncertain = resp.code() >= 500)
    }
} catch (e: CancellationException) {
    // Rethrown so coroutine cancellation isn't reported as a panel failure.
    throw e
} catch (_: Exception) {
    // The request may have reached the panel, so the outcome is unknown.
    Op.Fail("Sin respuesta del panel: no se pudo confirmar el resultado. Actualiza antes de volver a intentarlo.", uncertain = true)
}
