/*
 * Header row shown while an admin views one client's bots. It shows the client's name, or "Cliente
 * <id>" when no name is given, with the raw id underneath. A "back to admin" button appears only
 * when a callback is supplied, so the same banner works where no way back is offered.
 */
package com.obdetro.lordsnotifier.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.TextMuted
import com.obdetro.lordsnotifier.ui.theme.TextPrimary

/** Shows which client's bots an admin is viewing, with a way back to the admin dashboard. */
@Composable
fun ClientBanner(clientName: String?, clientId: String, onBackToAdmin: (() -> Unit)?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column fills the row, which keeps the optional back button against the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text("VISTA DE CLIENTE", color = CyanAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            // Only the heading line falls back to the id when the name is null. The id line below
            // is always shown.
            Text(clientName ?: "Cliente $clientId", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text("ID $clientId", color = TextMuted, fontSize = 11.sp)
        }
        // A null callback hides the button entirely instead of showing a disabled one.
        if (onBackToAdmin != null) {
            TextButton(onClick = onBackToAdmin) { Text("Volver al panel admin", color = CyanAccent) }
        }
    }
}
