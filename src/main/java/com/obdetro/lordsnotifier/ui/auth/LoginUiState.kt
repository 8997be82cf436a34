/*
 * Holds the login form's values and status flags as one immutable value, so any change means
 * copying it with new fields.
 */
package com.obdetro.lordsnotifier.ui.auth

data class LoginUiState(
    val identifier: String = "",
    val password: String = "",
    val code: String = "",
    val rememberMe: Boolean = true,
    val isPasswordVisible: Boolean = false,
    val mfaChallenge: String? = null,
    val mfaCsrf: String? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isSuccess: Boolean = false,
    val isAdmin: Boolean = false,
) {
    /**
     * MFA counts as required whenever a challenge is present; mfaCsrf plays no part in this check.
     */
    val requiresMfa: Boolean
        get() = mfaChallenge != null
}
