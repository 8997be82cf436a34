/*
 * Shows the registration screen, whose only navigation is going back by popping the back stack.
 */
package com.obdetro.lordsnotifier

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obdetro.lordsnotifier.ui.auth.RegisterScreen

/** Content of the register route. */
internal class RegisterDestination(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Popping returns to the entry beneath, which is the login screen when register was opened
        // from there.
        RegisterScreen(
            onNavigateBack = {
                nav.popBackStack()
            }
        )
    }
}
