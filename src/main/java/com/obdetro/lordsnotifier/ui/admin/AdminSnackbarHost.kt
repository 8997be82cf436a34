/*
 * Wraps a Material 3 SnackbarHost as a composable function object, so the caller's
 * SnackbarHostState decides which snackbar shows.
 */
package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class AdminSnackbarHost(
    private val snackbarHostState: SnackbarHostState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SnackbarHost(
            hostState = snackbarHostState
        )
    }
}
