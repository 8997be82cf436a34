package com.obdetro.lordsnotifier

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Content of the register route. */
internal class RegisterDestination(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Back pops this entry and reveals the one beneath it, which is login when opened from
        // there.
        com.obdetro.lordsnotifier.ui.auth.RegisterScreen(
            onNavigateBack = {
                nav.popBackStack()
            }
        )
    }
}
