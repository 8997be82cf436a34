/*
 * Looks up the session on entry and hands off to one of three callbacks, one each for an
 * administrator, a client or no session. When the panel cannot be reached, the screen stays, shows
 * the message and offers a retry. attempt is the LaunchedEffect key, and error switches the view
 * between the spinner and the retry prompt. A retry clears error and increments attempt, which
 * starts a fresh lookup. Retry is only offered once the effect has finished, so it never cuts a
 * lookup short.
 */
package com.obdetro.lordsnotifier

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obdetro.lordsnotifier.data.repository.AuthRepository
import com.obdetro.lordsnotifier.data.repository.SessionState
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.RoseAccent
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

/** Asks the panel for the current session and opens the screen that matches it. */
@Composable
fun SplashScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToAdminDashboard: () -> Unit,
    onNavigateToClientPortal: () -> Unit
) {
    var attempt by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(attempt) {
        // A new AuthRepository is created for each attempt. Administrator, Client and None each
        // navigate away. Only Unreachable keeps the splash on screen, by storing its message.
        when (val session = AuthRepository().session()) {
            is SessionState.Administrator -> onNavigateToAdminDashboard()
            is SessionState.Client -> onNavigateToClientPortal()
            // None is matched by equality rather than with is, so it is a single object.
            SessionState.None -> onNavigateToLogin()
            is SessionState.Unreachable -> error = session.message
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo is decorative, so it has no content description.
        Image(
            painter = painterResource(R.drawable.app_logo),
            contentDescription = null,
            modifier = Modifier.size(120.dp)
        )
        Text(
            stringResource(R.string.app_name),
            color = TextPrimary,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        Text(stringResource(R.string.tagline), color = TextSecondary, textAlign = TextAlign.Center)
        // Copied into a local val because a delegated var cannot be smart cast to String.
        val message = error
        // The spinner shows while a lookup runs or before navigation happens. The message and the
        // retry button show only after an Unreachable result.
        if (message == null) {
            CircularProgressIndicator(color = CyanAccent)
        } else {
            Text(message, color = RoseAccent, textAlign = TextAlign.Center)
            // Clearing error first brings the spinner back, then incrementing attempt restarts the
            // effect. Example: after a first failure attempt goes from 0 to 1 and session() runs
            // again.
            TextButton(onClick = {
                error = null
                attempt++
            }) { Text("Reintentar", color = CyanAccent) }
        }
    }
}
