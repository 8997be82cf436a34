/*
 * Draws the login form from LoginViewModel's uiState and sends every edit and tap back to the view
 * model, so the screen keeps no state of its own. The same column switches on requiresMfa between
 * two modes. One mode shows credentials with a password visibility toggle and a remember-me box.
 * The other shows a single code field with a Cancel that calls cancelMfa. Navigation to the
 * dashboard is a side effect keyed on isSuccess, and the register link appears only in credentials
 * mode. authFieldColors also styles FormField, which the register screen and the admin's
 * new-client dialog use.
 */
package com.obdetro.lordsnotifier.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obdetro.lordsnotifier.R
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianBg
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder
import com.obdetro.lordsnotifier.ui.theme.RoseAccent
import com.obdetro.lordsnotifier.ui.theme.TextMuted
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

@Composable
internal fun authFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = CyanAccent,
    unfocusedBorderColor = ObsidianCardBorder,
    focusedTextColor = TextPrimary,
    unfocusedTextColor = TextPrimary
)

/** Inicio de sesión con teléfono, correo o usuario y contraseña, más el código si el panel lo pide. */
@Composable
fun LoginScreen(
    onNavigateToDashboard: (isAdmin: Boolean) -> Unit,
    onNavigateToRegister: () -> Unit,
    viewModel: LoginViewModel = viewModel()
) {
    // collectAsState recomposes the screen on each new uiState value, and everything below reads
    // this one snapshot.
    val state by viewModel.uiState.collectAsState()
    // Keyed on isSuccess, the effect restarts only when that flag changes, so navigation fires
    // once per change to true rather than on every recomposition. If isSuccess is already true on
    // first composition, it navigates at once.
    LaunchedEffect(state.isSuccess) {
        // isAdmin is read from the same snapshot that reported success and passed to the caller.
        if (state.isSuccess) onNavigateToDashboard(state.isAdmin)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            stringResource(R.string.login_title),
            color = TextPrimary,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        // In code mode the identifier, password and remember-me inputs are not composed at all.
        // Only the code field and its prompt are shown.
        if (state.requiresMfa) {
            Text("Escribe el código de verificación.", color = TextSecondary)
            // No keyboard type is set, so the default text keyboard is used for the code.
            OutlinedTextField(
                value = state.code,
                onValueChange = viewModel::onCodeChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Código", color = TextMuted) },
                colors = authFieldColors(),
                singleLine = true
            )
        } else {
            // The label comes from a string resource, unlike the code field's literal label.
            OutlinedTextField(
                value = state.identifier,
                onValueChange = viewModel::onIdentifierChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.phone_or_user), color = TextMuted) },
                colors = authFieldColors(),
                singleLine = true
            )
            // The password is masked unless isPasswordVisible is set. The trailing icon flips that
            // flag through the view model and shows the opposite action: VisibilityOff while the
            // text is visible, Visibility while it is masked.
            OutlinedTextField(
                value = state.password,
                onValueChange = viewModel::onPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.password), color = TextMuted) },
                visualTransformation = if (state.isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    IconButton(onClick = viewModel::togglePasswordVisibility) {
                        Icon(
                            if (state.isPasswordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (state.isPasswordVisible) "Ocultar contraseña" else "Mostrar contraseña",
                            tint = TextMuted
                        )
                    }
                },
                colors = authFieldColors(),
                singleLine = true
            )
            // Only the checkbox is interactive. Tapping the "Recordarme" text does not toggle it.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = state.rememberMe,
                    onCheckedChange = viewModel::onRememberMeChange,
                    colors = CheckboxDefaults.colors(checkedColor = CyanAccent)
                )
                Text("Recordarme", color = TextSecondary)
            }
        }
        // The error appears in both modes, between the inputs and the submit button.
        state.errorMessage?.let { Text(it, color = RoseAccent) }
        // One submit handler serves both modes. Disabling it while isLoading blocks duplicate
        // submits during a request.
        Button(
            onClick = viewModel::submit,
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = CyanAccent, contentColor = ObsidianBg)
        ) {
            // A small spinner replaces the label while loading, drawn in the button's content
            // colour.
            if (state.isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = ObsidianBg, strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.enter), fontWeight = FontWeight.Bold)
            }
        }
        // In code mode, Cancel is also disabled during loading. The register link in the other
        // branch has no enabled condition.
        if (state.requiresMfa) {
            TextButton(onClick = viewModel::cancelMfa, enabled = !state.isLoading) {
                Text("Cancelar", color = TextSecondary)
            }
        } else {
            // The register link is offered only before the verification step.
            TextButton(onClick = onNavigateToRegister) {
                Text("¿No tienes cuenta? Regístrate", color = CyanAccent)
            }
        }
    }
}
