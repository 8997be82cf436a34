/*
 * Greets a signed-in client and offers two actions: a button to open the panel and a sign-out
 * link. The client's name comes from one session lookup made when the screen first composes.
 * Sign-out runs the logout call on a coroutine and only then hands control back through onBack.
 */
package com.obdetro.lordsnotifier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obdetro.lordsnotifier.data.repository.AuthRepository
import com.obdetro.lordsnotifier.data.repository.SessionState
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianBg
import com.obdetro.lordsnotifier.ui.theme.RoseAccent
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import kotlinx.coroutines.launch

/** Landing of a signed-in client: a greeting, the way into the panel and sign-out. */
@Composable
fun ClientPortalScreen(
    onOpenAdmin: () -> Unit,
    onBack: () -> Unit
) {
    // Tied to this screen's composition, so a logout still running is cancelled if the screen
    // leaves.
    val scope = rememberCoroutineScope()
    // produceState starts with an empty name and runs the lookup once. Any session that is not a
    // Client leaves the name empty.
    val name = produceState("") {
        value = (AuthRepository().session() as? SessionState.Client)?.name.orEmpty()
    }.value
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A blank name, for example when the lookup found no Client session, gives the plain
        // "Hola".
        Text(
            if (name.isBlank()) "Hola" else "Hola, $name",
            color = TextPrimary,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        // onOpenAdmin is passed straight through; in AppContent it opens Login as a single top
        // destination.
        Button(
            onClick = onOpenAdmin,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = CyanAccent, contentColor = ObsidianBg)
        ) { Text("Abrir panel", fontWeight = FontWeight.Bold) }
        TextButton(onClick = {
            scope.launch {
                // A new AuthRepository is created for each tap.
                AuthRepository().logout()
                // Navigation waits for logout to return. If logout throws, onBack is never
                // reached.
                onBack()
            }
        }) { Text("Cerrar sesión", color = RoseAccent) }
    }
}
