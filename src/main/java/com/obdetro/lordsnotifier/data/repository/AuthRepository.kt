/*
 * Logs users into the web panel and reports which kind of session they end up with. login posts
 * the credentials. If the panel answers with mfa_required, the caller must keep the challenge and
 * csrf values and pass them, together with the code, to verifyMfa. On a successful login by either
 * path, afterLogin calls session(), so a login only succeeds once /session confirms it as a client
 * or an administrator session. Exceptions thrown during the requests are caught and returned as
 * error results instead of propagating.
 */
package com.obdetro.lordsnotifier.data.repository

import com.obdetro.lordsnotifier.data.api.LordsApiService
import com.obdetro.lordsnotifier.data.api.NetworkClient
import com.obdetro.lordsnotifier.data.model.bool
import com.obdetro.lordsnotifier.data.model.long_
import com.obdetro.lordsnotifier.data.model.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.Response

/**
 * Autenticación contra el panel web (login clásico nombre/contraseña + 2FA).
 */
class AuthRepository(private val api: LordsApiService = NetworkClient.api) {

    /**
     * The identifier is trimmed but the password is sent exactly as typed, so leading or trailing
     * spaces in the password are kept.
     */
    suspend fun login(identifier: String, password: String): LoginResult = try {
        val body = JsonObject(
            mapOf(
                "identifier" to JsonPrimitive(identifier.trim()),
                "password" to JsonPrimitive(password),
                "language" to JsonPrimitive("es"),
            ),
        )
        val response = api.login(body)
        val data = response.body()

        // The checks run in order: HTTP failure, then empty body, then the MFA flag. A successful
        // reply with no body never reaches the MFA check.
        if (!response.isSuccessful) {
            LoginResult.Error(response.errorMessage())
        } else if (data == null) {
            LoginResult.Error("Respuesta vacía del panel.")
        } else if (data.bool("mfa_required") == true) {
            // A missing challenge or csrf becomes an empty string rather than an error, and
            // verifyMfa would later be called with those empty values.
            LoginResult.NeedsMfa(data.str("challenge") ?: "", data.str("csrf") ?: "")
        } else {
            afterLogin(data)
        }
    } catch (_: Exception) {
        LoginResult.Error("Sin conexión con el panel. Revisa tu internet e inténtalo de nuevo.")
    }

    suspend fun verifyMfa(challenge: String, csrf: String, code: String): LoginResult = try {
        // recovery is always false, so the code is always sent as a regular second-factor code.
        val body = JsonObject(
            mapOf(
                "challenge" to JsonPrimitive(challenge),
                "csrf" to JsonPrimitive(csrf),
                "code" to JsonPrimitive(code.trim()),
                "recovery" to JsonPrimitive(false),
            ),
        )
        val response = api.loginMfa(body)
        val data = response.body()

        // Unlike login, an empty successful body here is reported through response.errorMessage()
        // instead of a fixed message.
        if (!response.isSuccessful || data == null) {
            LoginResult.Error(response.errorMessage())
        } else {
            afterLogin(data)
        }
    } catch (_: Exception) {
        LoginResult.Error("Sin conexión con el panel. Inténtalo de nuevo.")
    }

    /** Registro de una cuenta nueva (rol cliente). */
    suspend fun register(
        name: String,
        email: String,
        phone: String,
        password: String,
    ): Op<JsonObject> = call({
        api.register(
            JsonObject(
                mapOf(
                    "name" to JsonPrimitive(name.trim()),
                    "email" to JsonPrimitive(email.trim().lowercase()),
                    "phone" to JsonPrimitive(phone.trim()),
                    "password" to JsonPrimitive(password),
                    "language" to JsonPrimitive("es"),
                ),
            ),
        )
    }) { it }

    /**
     * Tras un login correcto, sondea `/session` para saber a qué panel mandar
     * y recoge un nombre legible. Si no puede confirmarlo, devuelve un error.
     */
    private suspend fun afterLogin(principal: JsonObject): LoginResult = when (val state = session()) {
        is SessionState.Client ->
            LoginResult.Ok(state.name.ifBlank { principal.str("name").orEmpty() }, isAdmin = false)
        is SessionState.Administrator ->
            LoginResult.Ok(state.name.ifBlank { principal.str("name") ?: "Administrador" }, isAdmin = true)
        // A credential check that succeeded still yields an error when /session reports no
        // session.
        SessionState.None ->
            LoginResult.Error("El panel no confirmó la sesión. Inténtalo de nuevo.")
        is SessionState.Unreachable ->
            LoginResult.Error(state.message)
    }

    suspend fun session(): SessionState {
        return try {
            val response = api.session()
            val body = response.body()
            // The 401 check comes first, so an unauthorized reply maps to None rather than
            // Unreachable.
            when {
                // 401 = ninguna sesión válida.
                response.code() == 401 -> SessionState.None
                // Cualquier otro error se trata como panel inalcanzable,
                // no como "sin sesión".
                !response.isSuccessful || body == null ->
                    SessionState.Unreachable(response.errorMessage())
                // The administrator flag is checked before authenticated, so a body with both set
                // to true produces Administrator.
                body.bool("administrator") == true ->
                    SessionState.Administrator(body.str("name") ?: "Administrador", body.long_("id"))
                body.bool("authenticated") == true ->
                    SessionState.Client(body.str("name").orEmpty(), body.long_("id"))
                else -> SessionState.None
            }
        } catch (_: Exception) {
            // A thrown exception is reported as Unreachable, never as None, so callers can tell
            // connection failures apart from being logged out.
            SessionState.Unreachable("Sin conexión con el panel.")
        }
    }

    suspend fun logout() {
        // runCatching swallows any failure of the server logout, so clearSession below still runs.
        runCatching { api.logout() }
        NetworkClient.clearSession()
    }
}
