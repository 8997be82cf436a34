package com.obdetro.lordsnotifier.data.repository

import com.obdetro.lordsnotifier.data.api.NetworkClient
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.Response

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
