/*
 * Renders one client's card inside a caller's Column: name, id, email and WhatsApp lines, a badge
 * with the managed-account count, and three action buttons. Nothing is stored here. The
 * Provisionar button writes into four state holders owned by the caller, so the hosting screen
 * reacts through recomposition. The two tonal buttons pass the client id and a "Bot de <name>"
 * label to callbacks the caller supplies.
 */
package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obdetro.lordsnotifier.data.repository.ClientItem
import com.obdetro.lordsnotifier.data.repository.ProvisionResponse
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.EmeraldAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianSurface
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

/**
 * Declared on ColumnScope so its rows, button and spacer are placed as successive children of the
 * caller's Column.
 */
@Composable
fun ColumnScope.ClientCardContent(
    client: ClientItem,
    selectedTab: MutableIntState,
    selectedClient: MutableState<ClientItem?>,
    iggInput: MutableState<String>,
    provisionResult: MutableState<ProvisionResponse?>,
    onAddClientBot: (Long, String) -> Unit,
    onNavigateToClientView: (Long, String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives this text column all the width the badge leaves, so the badge stays at
        // the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = client.name,
                color = TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(2.dp))
            // A null email is shown as fallback text, e.g. id 7 with no email reads "ID: 7 · Sin
            // email"; a null phone is handled the same way below.
            Text(
                text = "ID: ${client.id} · ${client.email ?: "Sin email"}",
                color = TextSecondary,
                fontSize = 12.sp
            )
            Text(
                text = "WhatsApp: ${client.phone ?: "No registrado"}",
                color = EmeraldAccent,
                fontSize = 12.sp
            )
        }
        // Badge highlighted when the client already has managed accounts
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (client.managedAccounts > 0) CyanAccent.copy(alpha = 0.2f) else ObsidianSurface
        ) {
            // Zero shows grey text on the plain surface; any positive count shows cyan text on a
            // translucent cyan background.
            Text(
                text = "${client.managedAccounts}",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = if (client.managedAccounts > 0) CyanAccent else TextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    // The lambda only forwards to provisionClick, which resets the caller's provisioning state for
    // this client.
    TextButton(onClick = { provisionClick(client, selectedClient, iggInput, provisionResult, selectedTab) }) {
        Text("Provisionar")
    }

    Spacer(modifier = Modifier.height(12.dp))

    // Both buttons carry weight(1f), so they split the row equally after the 8dp gap.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Agregar un bot de esta cuenta (cliente)
        FilledTonalButton(
            onClick = { addClientBot(onAddClientBot, client) },
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = CyanAccent.copy(alpha = 0.2f),
                contentColor = CyanAccent
            ),
            modifier = Modifier.weight(1f)
        ) {
            Text("Añadir Bot de este Cliente")
        }

        // Navegar a la vista del cliente
        FilledTonalButton(
            onClick = { onNavigateToClientView(client.id, "Bot de ${client.name}") },
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = EmeraldAccent.copy(alpha = 0.2f),
                contentColor = EmeraldAccent
            ),
            modifier = Modifier.weight(1f)
        ) {
            Text("Vista de Cliente")
        }
    }
}

/**
 * Selects the client and clears any previous provisioning input and result, so a new selection
 * never shows another client's IGG text or response.
 */
private fun provisionClick(
    client: ClientItem,
    selectedClient: MutableState<ClientItem?>,
    iggInput: MutableState<String>,
    provisionResult: MutableState<ProvisionResponse?>,
    selectedTab: MutableIntState
) {
    selectedClient.value = client
    iggInput.value = ""
    provisionResult.value = null
    // Switching to tab 0 comes last, so that tab opens with the new client already selected and
    // its fields already cleared.
    selectedTab.intValue = 0
}

/**
 * Maps the client to the callback's (id, label) pair, with the label formed as "Bot de " followed
 * by the client's name.
 */
private fun addClientBot(
    onAddClientBot: (Long, String) -> Unit,
    selectedClient: ClientItem
) {
    onAddClientBot(
        selectedClient.id,
        "Bot de ${selectedClient.name}"
    )
}
