/*
 * Builds the admin dashboard's top app bar, with a title bound to the current admin name and two
 * action buttons. The refresh button passes the shared refresh state to loadClients and is
 * disabled while isLoadingClients is true. The logout button launches authRepo.logout() on the
 * given scope and then calls onLogout.
 */
package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.obdetro.lordsnotifier.data.repository.AuthRepository
import com.obdetro.lordsnotifier.ui.theme.ObsidianSurface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdminTopBar(
    private val currentAdminName: MutableState<String>,
    private val scope: CoroutineScope,
    private val authRepo: AuthRepository,
    private val onLogout: () -> Unit,
    private val refresh: MutableIntState,
    private val isLoadingClients: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    @OptIn(ExperimentalMaterial3Api::class)
    override fun invoke() {
        TopAppBar(
            title = AdminDashboardScreenTitle(currentAdminName),
            actions = {
            IconButton(
                onClick = remember { { loadClients(refresh) } },
                enabled = !isLoadingClients.value,
                content = refreshIconContent()
            )
            IconButton(
                onClick = remember(scope, authRepo, onLogout) {
                    {
                        // onLogout runs only after authRepo.logout() returns; if logout throws,
                        // the coroutine ends before the callback is reached.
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
