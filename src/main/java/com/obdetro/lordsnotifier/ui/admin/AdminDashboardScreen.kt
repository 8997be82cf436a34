/*
 * Holds all dashboard state as remembered MutableState objects and hands the holders themselves to
 * AdminDashboardContent, the top bar, the confirm bar and the create dialog, so all of them read
 * and write the same values. One effect reads the session once to fill the admin's name and id. A
 * second effect fetches a client page keyed on search, offset, order and a refresh counter. Any
 * part that increments refresh forces a reload even when the other keys are unchanged. A reviewed
 * provisioning is committed from the bottom bar through ProvisionConfirmation.
 */
package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obdetro.lordsnotifier.data.repository.AdminRepository
import com.obdetro.lordsnotifier.data.repository.AuthRepository
import com.obdetro.lordsnotifier.data.repository.ClientItem
import com.obdetro.lordsnotifier.data.repository.Op
import com.obdetro.lordsnotifier.data.repository.ProvisionResponse
import com.obdetro.lordsnotifier.data.repository.SessionState
import com.obdetro.lordsnotifier.ui.theme.EmeraldAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianBg
import com.obdetro.lordsnotifier.ui.theme.ObsidianSurface
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

import kotlinx.coroutines.launch

/**
 * Admin home: owns the states AdminDashboardContent edits, loads the client directory whenever the
 * search, offset, order or refresh counter change, and commits a reviewed provisioning.
 */
@Composable
fun AdminDashboardScreen(
    onNavigateToAdminImporter: (Long, String) -> Unit,
    onNavigateToAdminMonitor: (Long, String) -> Unit,
    onNavigateToLogin: () -> Unit
) {
    // Confirm and logout coroutines launched on this scope are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Created once per screen instance and shared with every child that calls the panel.
    val adminRepo = remember { AdminRepository() }
    val authRepo = remember { AuthRepository() }
    val snackbarHostState = remember { SnackbarHostState() }

    val selectedTabState = remember { mutableIntStateOf(0) }
    val totalClientsState = remember { mutableIntStateOf(0) }
    val pageOffsetState = remember { mutableIntStateOf(0) }
    // 20 is only the starting size; each loaded page overwrites it with the size the panel
    // reports.
    val pageSizeState = remember { mutableIntStateOf(20) }
    // Only the change of this value matters: incrementing it re-keys the loading effect, so the
    // same page is fetched again.
    val refresh = remember { mutableIntStateOf(0) }
    val isLoadingClientsState = remember { mutableStateOf(false) }
    val showCreateClientDialogState = remember { mutableStateOf(false) }
    val isProvisioningState = remember { mutableStateOf(false) }
    val clientSearchQueryState = remember { mutableStateOf("") }
    val selectedClientState = remember { mutableStateOf<ClientItem?>(null) }
    val iggInputState = remember { mutableStateOf("") }
    // Index into monthOptions, so 0 means 1 month.
    val selectedMonthsIndexState = remember { mutableStateOf(0) }
    val provisionErrorState = remember { mutableStateOf<String?>(null) }
    val provisionResultState = remember { mutableStateOf<ProvisionResponse?>(null) }
    val currentAdminIdState = remember { mutableStateOf<Long?>(null) }
    val currentAdminName = remember { mutableStateOf("") }
    val provisionFingerprintState = remember { mutableStateOf<String?>(null) }
    // Holds the preview kept for confirmation; the bottom bar shows it only while its result
    // equals provisionResultState.
    val reviewedProvisionState = remember { mutableStateOf<ProvisionReview?>(null) }
    // Passed as it is to getClientPage, starting with "recent".
    val directoryOrderState = remember { mutableStateOf("recent") }
    val clientsState = remember { mutableStateOf<List<ClientItem>>(emptyList()) }
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    // A null month count means a permanent grant.
    val monthOptions = remember {
        // "Permanente" at index 4 is the only option with no month count.
        listOf<Pair<String, Int?>>("1 mes" to 1, "3 meses" to 3, "6 meses" to 6, "12 meses" to 12, "Permanente" to null)
    }

    // Keyed on Unit, so the session is read once per entry into the screen. A Client or
    // Unreachable session leaves the name blank and keeps the screen open.
    LaunchedEffect(Unit) {
        when (val session = authRepo.session()) {
            is SessionState.Administrator -> {
                currentAdminName.value = session.name
                currentAdminIdState.value = session.id
            }
            // With no session at all the screen leaves for Login.
            SessionState.None -> onNavigateToLogin()
            else -> Unit
        }
    }

    // Read during composition, so the effect's keys always hold the current values.
    val search = clientSearchQueryState.value
    val offset = pageOffsetState.intValue
    val order = directoryOrderState.value
    // A change to any key cancels a load still running and starts a new one. Example: typing one
    // letter changes search, and getClientPage runs again with the same offset and order.
    LaunchedEffect(search, offset, order, refresh.intValue) {
        isLoadingClientsState.value = true
        // An unauthorized failure leaves for Login. Any other failure keeps the previous list and
        // stores its message.
        when (val page = adminRepo.getClientPage(search, offset, order)) {
            is Op.Ok -> {
                // The list, the total and the page size are replaced together, and any earlier
                // load error is cleared.
                clientsState.value = page.value.clients
                totalClientsState.intValue = page.value.total
                pageSizeState.intValue = page.value.pageSize
                loadErrorState.value = null
            }
            is Op.Fail -> if (page.unauthorized) onNavigateToLogin() else loadErrorState.value = page.message
        }
        // Not reached when a key change cancels the effect mid-call, but the restarted effect sets
        // the flag to true again right away.
        isLoadingClientsState.value = false
    }

    Scaffold(
        // Called inside lambdas: the slots invoke Function2.invoke(Object, Object), which these
        // classes implementing a composable function type lack (AbstractMethodError).
        topBar = { AdminTopBar(currentAdminName, scope, authRepo, onNavigateToLogin, refresh, isLoadingClientsState)() },
        snackbarHost = { AdminSnackbarHost(snackbarHostState)() },
        bottomBar = {
            // Shown while the preview on screen is the one kept for confirmation.
            val review = reviewedProvisionState.value
            if (selectedTabState.intValue == 0 && review != null && provisionResultState.value == review.result) {
                Surface(color = ObsidianSurface) {
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                        // Summary of the reviewed grant, built from the client name, the IGG id
                        // and the number of days, for example "Name · IGG 123 · +30 días".
                        Text(
                            "${review.result.clientName} · IGG ${review.igg} · +${review.result.days} días",
                            color = TextSecondary,
                            fontSize = 11.sp
                        )
                        // Clears the last error and raises the provisioning flag before launching,
                        // so the button is disabled from the next recomposition.
                        Button(
                            onClick = {
                                provisionErrorState.value = null
                                isProvisioningState.value = true
                                scope.launch {
                                    // Gets the reviewed snapshot and the holders it writes back
                                    // to, including refresh, so a commit can trigger a directory
                                    // reload.
                                    ProvisionConfirmation(
                                        adminRepo, review, provisionResultState, reviewedProvisionState,
                                        refresh, provisionErrorState, isProvisioningState
                                    ).confirm()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isProvisioningState.value,
                            colors = ButtonDefaults.buttonColors(containerColor = EmeraldAccent, contentColor = ObsidianBg)
                        ) {
                            with(ConfirmButtonLabel(isProvisioningState)) { Content() }
                        }
                    }
                }
            }
        },
        containerColor = ObsidianBg
    ) { innerPadding ->
        AdminDashboardContent(
            innerPadding = innerPadding,
            selectedTabState = selectedTabState,
            totalClientsState = totalClientsState,
            isLoadingClientsState = isLoadingClientsState,
            monthOptions = monthOptions,
            scope = scope,
            adminRepo = adminRepo,
            clientSearchQueryState = clientSearchQueryState,
            filteredClients = clientsState.value,
            showCreateClientDialogState = showCreateClientDialogState,
            selectedClientState = selectedClientState,
            pageOffsetState = pageOffsetState,
            iggInputState = iggInputState,
            selectedMonthsIndexState = selectedMonthsIndexState,
            provisionErrorState = provisionErrorState,
            provisionResultState = provisionResultState,
            onNavigateToClientView = onNavigateToAdminMonitor,
            isProvisioningState = isProvisioningState,
            currentAdminIdState = currentAdminIdState,
            provisionFingerprintState = provisionFingerprintState,
            reviewedProvisionState = reviewedProvisionState,
            loadClients = { loadClients(refresh) },
            onAddClientBot = onNavigateToAdminImporter,
            directoryOrderState = directoryOrderState,
            clientsState = clientsState,
            pageSizeState = pageSizeState,
            loadErrorState = loadErrorState
        )
    }

    // Composed outside the Scaffold while the flag is set. The dialog receives the flag holder,
    // the refresh counter and the snackbar state.
    if (showCreateClientDialogState.value) {
        CreateClientDialog(showCreateClientDialogState, scope, adminRepo, refresh, snackbarHostState, onNavigateToLogin)
    }
}
