/*
 * Shows the dashboard screen for either the signed-in user or a client chosen by an admin. The
 * client id and name come from the back stack entry's arguments and are passed down to the screen.
 * The screen's callbacks push the bot config route or the importer route, or hand logout to
 * toLogin.
 */
package com.obdetro.lordsnotifier

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obdetro.lordsnotifier.ui.dashboard.DashboardScreen
import com.obdetro.lordsnotifier.ui.navigation.Screen

/** Content of the dashboard route, optionally opened for a specific client. */
internal class DashboardDestination(
    private val nav: NavHostController,
    private val toLogin: () -> Unit
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Both values are read as strings and are null when the entry has no arguments or lacks
        // the key.
        val clientId =
            entry.arguments?.getString("client_id")
        val clientName =
            entry.arguments?.getString("client_name")
        // The client id stays a string here but is converted for the importer. For example, "42"
        // becomes 42L, while a non-numeric value becomes null instead of throwing.
        DashboardScreen(
            clientId = clientId,
            clientName = clientName,
            onNavigateToConfig = { igg: String, name: String ->
                nav.navigate(Screen.BotConfig.createRoute(igg, name))
            },
            onAddAccount = { igg ->
                nav.navigate(
                    Screen.Importer.createRoute(
                        igg,
                        clientId?.toLongOrNull(),
                        clientName
                    )
                )
            },
            onLogout = toLogin,
            // Back navigation is only offered when the dashboard was opened for a client.
            onBackToAdmin = if (clientId != null) ({ nav.popBackStack() }) else null
        )
    }
}
