package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

import com.obdetro.lordsnotifier.ui.theme.ObsidianSurface

import kotlinx.coroutines.launch

/**
 * Top bar with a refresh action that is disabled while clients load, and a logout action.
 */
internal class AdminTopBar(
    private val currentAdminName: androidx.compose.runtime.MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val authRepo: com.obdetro.lordsnotifier.data.repository.AuthRepository,
    private val onLogout: () -> Unit,
    private val refresh: androidx.compose.runtime.MutableIntState,
    private val isLoadingClients: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    @OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
    override fun invoke() {
        TopAppBar(
            title = AdminDashboardScreenTitle(currentAdminName),
            actions = {
            androidx.compose.material3.IconButton(
                onClick = androidx.compose.runtime.remember { { loadClients(refresh) } },
                enabled = !isLoadingClients.value,
                content = refreshIconContent()
            )
            androidx.compose.material3.IconButton(
                onClick = androidx.compose.runtime.remember(scope, authRepo, onLogout) {
                    {
                        // Logout suspends, so the click launches it in the passed scope. onLogout
                        // runs only after logout() returns normally; if it throws, onLogout is
                        // skipped.
                        scope.launch {
                            authRepo.logout()
                            onLogout()
                        }
                    }
                },
                content = logoutIconContent()
            )
        },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = ObsidianSurface
            )
        )
    }
}
