/*
 * Represents a login attempt's outcome as success, a pending second-factor step, or an error
 * message.
 */
package com.obdetro.lordsnotifier.data.repository

sealed class LoginResult {
    data class Ok(val name: String, val isAdmin: Boolean = false) : LoginResult()
    data class NeedsMfa(val challenge: String, val csrf: String) : LoginResult()
    data class Error(val message: String) : LoginResult()
}
