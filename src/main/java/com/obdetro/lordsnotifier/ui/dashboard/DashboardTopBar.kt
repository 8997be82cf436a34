/*
 * Top row of the dashboard. On the left are the title and a one-line summary built from the bot
 * count and a shield count the caller passes in. On the right are three icon buttons. The summary
 * switches colour and adds a warning when any bot is unshielded. The buttons do nothing
 * themselves: each one only calls back to the caller.
 */
package com.obdetro.lordsnotifier.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdetro.lordsnotifier.R
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.RoseAccent
import com.obdetro.lordsnotifier.ui.theme.TextMuted
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

/** Title with the bot count and shield warning, plus add-account, refresh and logout actions. */
@Composable
fun DashboardTopBar(
    state: DashboardUiState,
    shieldOffCount: Int,
    onAddAccount: () -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes the free width, so the three icons stay grouped at the right.
        // The row's end padding is only 4dp because the icon buttons bring their own touch
        // padding.
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.dashboard_title), color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // With 3 bots and a shield count of 2 this reads "3 bot(s) · ⚠ 2 sin escudo" in rose.
            // With a count of 0 it reads "3 bot(s)" in the muted colour. The bot count comes from
            // `state.bots`, while the shield count is passed in separately.
            Text(
                "${state.bots.size} bot(s)" + if (shieldOffCount > 0) " · ⚠ $shieldOffCount sin escudo" else "",
                color = if (shieldOffCount > 0) RoseAccent else TextMuted,
                fontSize = 12.sp
            )
        }
        // The add, refresh and logout icons only forward to the given callbacks, each with a
        // Spanish content description for accessibility.
        IconButton(onClick = onAddAccount) {
            Icon(Icons.Filled.Add, contentDescription = "Añadir cuenta", tint = CyanAccent)
        }
        IconButton(onClick = onRefresh) {
            Icon(Icons.Filled.Refresh, contentDescription = "Recargar", tint = CyanAccent)
        }
        // Logout uses the auto-mirrored exit icon, so it flips in right-to-left layouts, and it is
        // drawn in the secondary text colour instead of the accent.
        IconButton(onClick = onLogout) {
            Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Cerrar sesión", tint = TextSecondary)
        }
    }
}
