/*
 * Runs a self-contained sign-up form. It keeps its field values, loading flag and error in
 * remembered state and calls AuthRepository.register directly, with no view model. Submit launches
 * on the composition's coroutine scope. A success calls onNavigateBack, and a failure shows its
 * message above the button. FormField, at the end, is the single-line input shared with the
 * admin's new-client dialog. It picks both the keyboard and the masking from a single KeyboardType
 * argument.
 */
package com.obdetro.lordsnotifier.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.obdetro.lordsnotifier.data.repository.AuthRepository
import com.obdetro.lordsnotifier.data.repository.Op
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianBg
import com.obdetro.lordsnotifier.ui.theme.RoseAccent
import com.obdetro.lordsnotifier.ui.theme.TextMuted
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/** Registro de una cuenta de cliente; al completarse vuelve al login. */
@Composable
fun RegisterScreen(onNavigateBack: () -> Unit) {
    // This scope is tied to this composition, so leaving the screen cancels a register call that
    // is still suspended.
    val scope = rememberCoroutineScope()
    // Remembered so recomposition does not construct a new repository each time.
    val repository = remember { AuthRepository() }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // loading disables the button and swaps its label for a spinner. A null error means no message
    // is shown.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The column scrolls vertically so the four fields and the buttons stay reachable when the
    // keyboard takes up space.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Crear cuenta",
            color = TextPrimary,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        FormField("Nombre", name, KeyboardType.Text) { name = it }
        FormField("Correo", email, KeyboardType.Email) { email = it }
        FormField("Teléfono", phone, KeyboardType.Phone) { phone = it }
        FormField("Contraseña", password, KeyboardType.Password) { password = it }
        // Shown only after a failed register call.
        error?.let { Text(it, color = RoseAccent) }
        // loading and error are set before the launch, so the button is already disabled when the
        // request starts.
        Button(
            onClick = {
                loading = true
                error = null
                scope.launch {
                    // Fail is not checked for unauthorized here. Its message is shown as it is.
                    when (val result = repository.register(name, email, phone, password)) {
                        is Op.Ok -> onNavigateBack()
                        is Op.Fail -> error = result.message
                    }
                    // This runs after both branches, so the flag is cleared even after
                    // onNavigateBack has been called.
                    loading = false
                }
            },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = CyanAccent, contentColor = ObsidianBg)
        ) {
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = ObsidianBg, strokeWidth = 2.dp)
            } else {
                Text("Registrarme", fontWeight = FontWeight.Bold)
            }
        }
        // Leaves without calling the repository.
        TextButton(onClick = onNavigateBack) {
            Text("Ya tengo cuenta", color = TextSecondary)
        }
    }
}

/** Single-line form field of the sign-up forms (register, admin's new client). */
@Composable
internal fun FormField(label: String, value: String, keyboard: KeyboardType, onChange: (String) -> Unit) {
    // A Password keyboard also masks the text, and every other keyboard type shows it plainly.
    // There is no visibility toggle here, unlike the login password field.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, color = TextMuted) },
        visualTransformation = if (keyboard == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        colors = authFieldColors(),
        singleLine = true
    )
}
