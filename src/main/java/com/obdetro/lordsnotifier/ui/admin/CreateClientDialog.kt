/*
 * Collects a new client's name, email, phone and password in a modal and submits them through
 * AdminRepository on a coroutine scope the caller supplies. The field values, the inline error and
 * the in-flight flag are remembered locally. Visibility belongs to the caller's showState, which
 * Cancel, an outside tap and a successful create all set to false. After a success the directory
 * reload is requested only indirectly, by bumping the refresh counter through loadClients.
 */
package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obdetro.lordsnotifier.data.repository.AdminRepository
import com.obdetro.lordsnotifier.data.repository.Op
import com.obdetro.lordsnotifier.ui.auth.FormField
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianCard
import com.obdetro.lordsnotifier.ui.theme.RoseAccent
import com.obdetro.lordsnotifier.ui.theme.TextMuted
import com.obdetro.lordsnotifier.ui.theme.TextPrimary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Form for a new client account. A created client closes the dialog and reloads the directory; a
 * failure stays in the dialog, except an expired session, which goes to onUnauthorized.
 */
@Composable
internal fun CreateClientDialog(
    showState: MutableState<Boolean>,
    scope: CoroutineScope,
    adminRepo: AdminRepository,
    refresh: MutableIntState,
    snackbarHostState: SnackbarHostState,
    onUnauthorized: () -> Unit
) {
    // No checks are made here, so empty strings are passed to createClient unchanged.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Null means no message. It is cleared on each submit so an earlier failure is not shown while
    // the new request runs.
    var error by remember { mutableStateOf<String?>(null) }
    // This is set synchronously in onClick, before the launch, so the button is already disabled
    // and a double tap cannot start a second request.
    var creating by remember { mutableStateOf(false) }

    // Dismissing only hides the dialog. The coroutine runs on the caller's scope and is not
    // cancelled here.
    AlertDialog(
        onDismissRequest = { showState.value = false },
        containerColor = ObsidianCard,
        title = { Text("Nuevo cliente", color = TextPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FormField("Nombre", name, KeyboardType.Text) { name = it }
                FormField("Email", email, KeyboardType.Email) { email = it }
                FormField("Teléfono", phone, KeyboardType.Phone) { phone = it }
                FormField("Contraseña", password, KeyboardType.Password) { password = it }
                error?.let { Text(it, color = RoseAccent, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    creating = true
                    error = null
                    scope.launch {
                        // Only Ok and Fail are handled.
                        when (val result = adminRepo.createClient(name, email, phone, password)) {
                            is Op.Ok -> {
                                // The dialog is hidden before the snackbar because showSnackbar
                                // suspends until the snackbar goes away. Reversing the order would
                                // keep the dialog open for that whole time.
                                showState.value = false
                                // This increments the refresh counter. The reload reacts to that
                                // change rather than being called directly.
                                loadClients(refresh)
                                snackbarHostState.showSnackbar("Cliente creado.")
                            }
                            is Op.Fail -> if (result.unauthorized) onUnauthorized() else error = result.message
                        }
                        // This runs after every branch, including after the success snackbar has
                        // gone, so the button stays disabled until then.
                        creating = false
                    }
                },
                enabled = !creating
            ) { Text(if (creating) "Creando…" else "Crear cliente", color = CyanAccent) }
        },
        dismissButton = {
            TextButton(onClick = { showState.value = false }) { Text("Cancelar", color = TextMuted) }
        }
    )
}
