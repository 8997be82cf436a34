/*
 * Holds the login screen's state in a single StateFlow and runs a two-step sign-in: a password
 * login, then an optional verification code. Each input handler copies the current state with the
 * changed field. Submit checks the current step and passes a repository call to launchLogin, which
 * runs it in viewModelScope and turns each LoginResult into new state. The remembered identifier
 * lives in AppPreferences: it fills the initial state, is cleared when Remember me is unchecked,
 * and is written only after a successful login.
 */
package com.obdetro.lordsnotifier.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdetro.lordsnotifier.data.local.AppPreferences
import com.obdetro.lordsnotifier.data.repository.AuthRepository
import com.obdetro.lordsnotifier.data.repository.LoginResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Maneja el estado del login, el identificador recordado y el desafío de verificación. */
class LoginViewModel(
    private val repository: AuthRepository = AuthRepository(),
) : ViewModel() {

    /**
     * The form opens with the last saved identifier and Remember me checked.
     */
    private val _uiState = MutableStateFlow(
        LoginUiState(
            identifier = AppPreferences.savedIdentifier,
            rememberMe = true,
        ),
    )
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun onIdentifierChange(identifier: String) {
        // Editing a field removes any error shown, so a stale message does not stay up after the
        // user changes the input.
        _uiState.value = _uiState.value.copy(identifier = identifier, errorMessage = null)
    }

    fun onPasswordChange(password: String) {
        _uiState.value = _uiState.value.copy(password = password, errorMessage = null)
    }

    fun onCodeChange(code: String) {
        // Solo se admiten letras y números, hasta 16 caracteres.
        val clean = code.filter { it.isLetterOrDigit() }.take(16)
        // Input such as "12-34 ab" becomes "1234ab". Anything past 16 characters is dropped.
        _uiState.value = _uiState.value.copy(code = clean, errorMessage = null)
    }

    fun onRememberMeChange(checked: Boolean) {
        _uiState.value = _uiState.value.copy(rememberMe = checked)
        // Unchecking clears the saved value at once. Checking the box saves nothing until a login
        // succeeds.
        if (!checked) AppPreferences.savedIdentifier = ""
    }

    fun togglePasswordVisibility() {
        _uiState.value = _uiState.value.copy(
            isPasswordVisible = !_uiState.value.isPasswordVisible,
        )
    }

    /** Cancela el desafío de verificación y limpia el código. */
    fun cancelMfa() {
        // The password was already cleared when the challenge arrived, so after cancelling the
        // user must type it again.
        _uiState.value = _uiState.value.copy(
            mfaChallenge = null,
            mfaCsrf = null,
            code = "",
            errorMessage = null,
        )
    }

    fun submit() {
        val state = _uiState.value
        // This ignores repeated taps while a request is running.
        if (state.isLoading) return

        if (state.requiresMfa) {
            // Codes must have 6 to 16 characters, since onCodeChange already cuts them to 16.
            if (state.code.length < 6) {
                _uiState.value = state.copy(errorMessage = "Escribe el código de verificación.")
                return
            }
            // If there is no CSRF value, an empty string is sent.
            launchLogin { repository.verifyMfa(state.mfaChallenge!!, state.mfaCsrf ?: "", state.code) }
        } else {
            if (state.identifier.isBlank() || state.password.isBlank()) {
                _uiState.value = state.copy(
                    errorMessage = "Ingresa tu teléfono, correo o usuario y tu contraseña.",
                )
                return
            }
            launchLogin { repository.login(state.identifier, state.password) }
        }
    }

    private fun launchLogin(block: suspend () -> LoginResult) {
        viewModelScope.launch {
            // Loading is set inside the coroutine, just before the repository call.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            when (val result = block()) {
                is LoginResult.Ok -> {
                    // Si marcó "Recordarme", guarda el identificador; si no, lo borra.
                    val state = _uiState.value
                    // The identifier is stored trimmed, so "  ana " is saved as "ana".
                    AppPreferences.savedIdentifier =
                        if (state.rememberMe) state.identifier.trim() else ""
                    _uiState.value = state.copy(
                        isLoading = false,
                        isSuccess = true,
                        isAdmin = result.isAdmin,
                        password = "",
                        code = "",
                    )
                }
                is LoginResult.NeedsMfa -> _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    password = "", // La clave ya cumplió su parte; no se vuelve a enviar.
                    mfaChallenge = result.challenge,
                    mfaCsrf = result.csrf,
                )
                is LoginResult.Error -> _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = result.message,
                )
            }
        }
    }
}
