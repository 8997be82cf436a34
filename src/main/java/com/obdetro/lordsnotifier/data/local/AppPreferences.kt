/*
 * Keeps app state in one private SharedPreferences handle: the last identifier, a revive request
 * id per IGG, a pending import id with its owner, an access-attempt deadline and one id per
 * provision fingerprint. init must run first; until then getters return their defaults, setters do
 * nothing, and provisionRequest and newProvision throw. provisionRequest and newProvision form a
 * pair: the first returns the same committed id for a fingerprint on every call, and the second
 * deletes it so the next call creates a new one.
 */
package com.obdetro.lordsnotifier.data.local

import android.content.Context
import android.content.SharedPreferences
import com.obdetro.lordsnotifier.update.UpdatePolicy
import java.security.MessageDigest
import java.util.UUID

/**
 * Preferencias planas (SharedPreferences sin cifrar). No guardamos NUNCA la contraseña;
 * sólo el identificador (email o IGG) del último acceso. Al iniciar se borra cualquier
 * contraseña o marca de "recordar credenciales" que hubiera quedado guardada.
 */
object AppPreferences {

    private const val PREFS_NAME = "rnx_lordsnotifier_prefs"

    private const val KEY_IDENTIFIER = "saved_identifier"
    private const val KEY_ACCESS_ATTEMPT_UNTIL = "access_attempt_until"

    private var prefs: SharedPreferences? = null

    /**
     * Every call also removes the two legacy keys, so stale credentials are dropped on each start.
     */
    fun init(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .also { it.edit().remove("saved_password").remove("remember_credentials").apply() } // limpia datos viejos
    }

    /** Última cuenta usada. */
    var savedIdentifier: String
        get() = prefs?.getString(KEY_IDENTIFIER, "") ?: ""
        set(value) {
            prefs?.edit()?.putString(KEY_IDENTIFIER, value)?.apply()
        }

    private const val KEY_PENDING_IMPORT = "pending_import_request"

    fun reviveRequest(igg: String): String? = prefs?.getString("leader_revive_$igg", null)

    fun setReviveRequest(igg: String, requestId: String?) {
        prefs?.edit()?.apply {
            // Passing null deletes the entry for that IGG instead of storing an empty value.
            if (requestId == null) remove("leader_revive_$igg") else putString("leader_revive_$igg", requestId)
        }?.apply()
    }

    var pendingImport: String?
        get() = prefs?.getString(KEY_PENDING_IMPORT, null)
        set(value) {
            prefs?.edit()?.apply {
                // Clearing the import also drops its owner, but setting a value leaves the owner
                // untouched; rememberImport writes both.
                if (value == null) { remove(KEY_PENDING_IMPORT); remove("pending_import_owner") }
                else putString(KEY_PENDING_IMPORT, value)
            }?.apply()
        }

    /** Dueño de la importación pendiente, o null si no hay o no es un número. */
    val pendingImportOwner: Long?
        get() = prefs?.getString("pending_import_owner", null)?.toLongOrNull()

    var accessAttemptUntil: Long
        get() = prefs?.getLong(KEY_ACCESS_ATTEMPT_UNTIL, 0L) ?: 0L
        set(value) {
            // commit writes synchronously, so the deadline is on disk before the setter returns.
            prefs?.edit()?.putLong(KEY_ACCESS_ATTEMPT_UNTIL, value)?.commit()
        }

    /**
     * True while an import id is stored, even if the deadline has passed.
     */
    val accessInProgress: Boolean
        get() = pendingImport != null ||
            UpdatePolicy.attemptActive(accessAttemptUntil, System.currentTimeMillis())

    /** Guarda con commit y sólo entrega la identidad de una escritura confirmada. */
    @Synchronized
    fun provisionRequest(fingerprint: String): String {
        check(prefs != null) { "No se pudo guardar el comprobante. Vuelve a abrir la app." }
        // The key is the 64-character hex SHA-256 of the fingerprint's UTF-8 bytes, so equal
        // fingerprints map to one entry.
        val key = "provision_" + MessageDigest.getInstance("SHA-256")
            .digest(fingerprint.toByteArray()).joinToString("") { "%02x".format(it) }
        prefs?.getString(key, null)?.let { return it }
        // A random UUID without dashes gives a 32-character hex id.
        val created = UUID.randomUUID().toString().replace("-", "")
        check(prefs?.edit()?.putString(key, created)?.commit() == true) {
            "No se pudo guardar el comprobante; no se envió la operación."
        }
        return created
    }

    fun newProvision(fingerprint: String) {
        check(prefs != null)
        val key = "provision_" + MessageDigest.getInstance("SHA-256")
            .digest(fingerprint.toByteArray()).joinToString("") { "%02x".format(it) }
        check(prefs?.edit()?.remove(key)?.commit() == true)
    }

    fun rememberImport(requestId: String, ownerId: Long?) {
        prefs?.edit()
            ?.putString(KEY_PENDING_IMPORT, requestId)
            ?.putString("pending_import_owner", ownerId?.toString())
            ?.commit()
    }
}
