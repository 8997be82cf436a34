/*
 * Describes the session as none, a client or administrator with an optional id, or unreachable
 * with a message.
 */
package com.obdetro.lordsnotifier.data.repository

sealed class SessionState {
    object None : SessionState()
    data class Client(val name: String, val id: Long? = null) : SessionState()
    data class Administrator(val name: String, val id: Long? = null) : SessionState()
    data class Unreachable(val message: String) : SessionState()
}
