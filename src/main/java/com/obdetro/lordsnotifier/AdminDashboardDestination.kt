/*
 * Renders the admin dashboard screen and turns its callbacks into navigation. Choosing a client
 * either opens the importer or opens the ordinary dashboard route for that client, and both push
 * onto the back stack. The login callback is handed straight through as toLogin.
 */
package com.obdetro.lordsnotifier

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obdetro.lordsnotifier.ui.admin.AdminDashboardScreen
import com.obdetro.lordsnotifier.ui.navigation.Screen

/** Content of the admin dashboard route. */
internal class AdminDashboardDestination(
    private val nav: NavHostController,
    private val toLogin: () -> Unit
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The importer route gets null in the slot where the dashboard destination passes an igg,
        // so it carries only the client id and name. Monitoring reuses the dashboard route with
        // both client arguments filled.
        AdminDashboardScreen(
            onNavigateToAdminImporter = { clientId: Long, clientName: String ->
                nav.navigate(Screen.Importer.createRoute(null, clientId, clientName))
            },
            onNavigateToAdminMonitor = { clientId, clientName ->
                nav.navigate(Screen.Dashboard.createRoute(clientId = clientId, clientName = clientName))
            },
            onNavigateToLogin = toLogin
        )
    }
}
