/*
 * Shows the login screen and routes a successful login by role. Admins go to the admin dashboard
 * route, and other users go to the dashboard route built with no client. The register button
 * pushes the register route on top of login.
 */
package com.obdetro.lordsnotifier

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obdetro.lordsnotifier.ui.auth.LoginScreen
import com.obdetro.lordsnotifier.ui.navigation.Screen

/** Content of the login route: admins go to the admin dashboard, everyone else to the dashboard. */
internal class LoginDestination(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        LoginScreen(
            onNavigateToDashboard = { isAdmin ->
                nav.navigate(
                    if (isAdmin) Screen.AdminDashboard.route
                    else Screen.Dashboard.createRoute()
                ) {
                    // Removing login itself (inclusive) from the back stack means pressing back on
                    // either dashboard does not return to the login form.
                    popUpTo(Screen.Login.route) { inclusive = true }
                }
            },
            onNavigateToRegister = {
                nav.navigate(Screen.Register.route)
            }
        )
    }
}
