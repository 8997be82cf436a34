/*
 * Renders the admin dashboard body as two tabs: one that provisions a linked game account for a
 * chosen client and one that pages through the client directory. All state is hoisted, so the
 * caller passes MutableState holders and this function reads and writes them through property
 * delegates. Every change made here is visible to the caller and triggers recomposition.
 * Provisioning builds a request with AppPreferences.provisionRequest, sends it with
 * adminRepo.provision in the given scope, stores the response or the error in shared state, and
 * then reloads clients through loadClients. The directory tab changes the query, the order and the
 * page offset, but it calls loadClients only from its retry button.
 */
package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obdetro.lordsnotifier.data.local.AppPreferences
import com.obdetro.lordsnotifier.data.repository.AdminRepository
import com.obdetro.lordsnotifier.data.repository.ClientItem
import com.obdetro.lordsnotifier.data.repository.Op
import com.obdetro.lordsnotifier.data.repository.ProvisionResponse
import com.obdetro.lordsnotifier.ui.components.CyberButton
import com.obdetro.lordsnotifier.ui.components.CyberCard
import com.obdetro.lordsnotifier.ui.theme.AmberAccent
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.EmeraldAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianBg
import com.obdetro.lordsnotifier.ui.theme.ObsidianCard
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder
import com.obdetro.lordsnotifier.ui.theme.ObsidianSurface
import com.obdetro.lordsnotifier.ui.theme.RoseAccent
import com.obdetro.lordsnotifier.ui.theme.TextMuted
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This is a stateless composable. Every parameter whose name ends in State belongs to the caller
 * and is both read and written here, while filteredClients, monthOptions and the callbacks are
 * read-only inputs. Writes happen only in click handlers, value-change handlers or the launched
 * coroutine, never during composition itself. monthOptions pairs a chip label with a month count,
 * and a null count marks the permanent option. selectedMonthsIndexState must hold a valid index
 * into monthOptions before the provision button is pressed, because the click handler indexes the
 * list directly.
 */
@Composable
internal fun AdminDashboardContent(
    innerPadding: PaddingValues,
    selectedTabState: MutableIntState,
    totalClientsState: MutableIntState,
    isLoadingClientsState: MutableState<Boolean>,
    monthOptions: List<Pair<String, Int?>>,
    scope: CoroutineScope,
    adminRepo: AdminRepository,
    clientSearchQueryState: MutableState<String>,
    filteredClients: List<ClientItem>,
    showCreateClientDialogState: MutableState<Boolean>,
    selectedClientState: MutableState<ClientItem?>,
    pageOffsetState: MutableIntState,
    iggInputState: MutableState<String>,
    selectedMonthsIndexState: MutableState<Int>,
    provisionErrorState: MutableState<String?>,
    provisionResultState: MutableState<ProvisionResponse?>,
    onNavigateToClientView: (Long, String) -> Unit,
    isProvisioningState: MutableState<Boolean>,
    currentAdminIdState: MutableState<Long?>,
    provisionFingerprintState: MutableState<String?>,
    reviewedProvisionState: MutableState<ProvisionReview?>,
    loadClients: () -> Unit,
    onAddClientBot: (Long, String) -> Unit,
    directoryOrderState: MutableState<String>,
    clientsState: MutableState<List<ClientItem>>,
    pageSizeState: MutableIntState,
    loadErrorState: MutableState<String?>
) {
    // Delegating with by means each read subscribes this composition to the holder and each
    // assignment writes straight back to the caller's state. The val delegates are the ones this
    // function only reads.
    var selectedTab by selectedTabState
    val totalClients by totalClientsState
    val isLoadingClients by isLoadingClientsState
    var clientSearchQuery by clientSearchQueryState
    var showCreateClientDialog by showCreateClientDialogState
    var selectedClient by selectedClientState
    // pageOffset is the index of the first row of the loaded page. Both search fields, the order
    // toggle and the paging buttons write to it.
    var pageOffset by pageOffsetState
    var iggInput by iggInputState
    var selectedMonthsIndex by selectedMonthsIndexState
    var provisionError by provisionErrorState
    var provisionResult by provisionResultState
    var isProvisioning by isProvisioningState
    // This value is read-only here. When it is null, provisioning stops with a session error
    // instead of sending a request.
    val currentAdminId by currentAdminIdState
    // Holds the fingerprint of the last request that was sent. It is kept for the Confirmar button
    // and cleared there.
    var provisionFingerprint by provisionFingerprintState
    var directoryOrder by directoryOrderState
    val clients by clientsState
    // The step used by the Anterior and Siguiente buttons and by the next-page check.
    val pageSize by pageSizeState
    // Set by the caller. When it is non-null, the directory tab shows it together with a retry
    // button.
    val loadError by loadErrorState

    // innerPadding is applied once here, so neither tab has to apply it again.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // indicator = {} removes the moving underline, so the selected tab is marked only by the
        // bold label in each Tab's text.
        TabRow(
            selectedTabIndex = selectedTab,
            containerColor = ObsidianSurface,
            contentColor = CyanAccent,
            indicator = {}
        ) {
            // selectedTab 0 shows the provisioning form. Any other value falls through to the
            // directory branch further down.
            Tab(
                selected = selectedTab == 0,
                onClick = {
                    selectedTab = 0
                },
                text = {
                    Text(
                        text = "Aprovisionar",
                        fontWeight = if (selectedTab == 0 ) FontWeight.Bold else FontWeight.Normal
                    )
                }
            )
            // The title embeds totalClients, so it follows the caller's total, e.g. "Directorio
            // (57 clientes)".
            Tab(
                selected = selectedTab == 1,
                onClick = {
                    selectedTab = 1
                },
                text = {
                    Text(
                        text = "Directorio ($totalClients clientes)",
                        fontWeight = if (selectedTab == 1 ) FontWeight.Bold else FontWeight.Normal
                    )
                }
            )
        }
        // This bar appears above both tabs while the caller reports a load in progress. The
        // directory tab adds a second bar of its own further down.
        if (isLoadingClients) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = CyanAccent,
                trackColor = ObsidianCard
            )
        }
        // The provisioning form runs in this order: step 1 picks a client, step 2 sets the IGG ID
        // and the duration, then come the error and success banners, the submit button and the
        // Confirmar reset.
        if (selectedTab == 0) {
            // verticalScroll lets the cards, banners and button scroll together when they are
            // taller than the screen. The scroll state is remembered inside this branch, so it is
            // forgotten when the user switches tabs and starts again at the top.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                CyberCard(
                    borderColor = CyanAccent.copy(alpha = 0.5f)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "1. Seleccione al Cliente Destino",
                            style = TextStyle(CyanAccent, 12.sp, fontWeight = FontWeight.Bold)
                        )
                        // The search text is shared with the directory tab's field, so typing here
                        // also changes what the directory shows. Every edit resets pageOffset to
                        // 0.
                        OutlinedTextField(
                            value = clientSearchQuery,
                            onValueChange = {
                                clientSearchQuery = it
                                pageOffset = 0
                            },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = {
                                Text(
                                    "Escriba el UUID o nombre del cliente...",
                                    color = TextMuted
                                )
                            },
                            leadingIcon = {
                                Icon(
                                    Icons.Default.Search,
                                    null,
                                    tint = CyanAccent,
                                    modifier = Modifier.size(20.dp)
                                )
                            },
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = CyanAccent,
                                unfocusedBorderColor = ObsidianCardBorder,
                                focusedTextColor = TextPrimary,
                                unfocusedTextColor = TextPrimary
                            ),
                            shape = RoundedCornerShape(8.dp),
                            singleLine = true
                        )
                        // Suggestions appear only when text is typed, something matches and no
                        // client is chosen yet. Once a client is picked, the list collapses even
                        // though the query still holds text.
                        if (clientSearchQuery.isNotEmpty() && filteredClients.isNotEmpty() && selectedClient == null) {
                            // This is a plain Column, not a lazy list, so every entry of
                            // filteredClients is composed at once.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(ObsidianBg, RoundedCornerShape(8.dp))
                                    .border(1.dp, ObsidianCardBorder, RoundedCornerShape(8.dp))
                                    .padding(4.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                // index is the position within filteredClients and is used only
                                // for the fallback label below.
                                filteredClients.forEachIndexed { index, client ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // Setting selectedClient hides this list and shows
                                                // the confirmation row instead.
                                                selectedClient = client
                                                // The query is replaced with the client's id, so the
                                                // field shows exactly which client was picked.
                                                clientSearchQuery = client.id.toString()
                                            }
                                            .padding(10.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // An empty name falls back to a 1-based label, so the
                                        // third match reads "Cliente #3".
                                        Text(
                                            text = client.name.ifEmpty { "Cliente #${index + 1}" },
                                            color = TextPrimary,
                                            fontWeight = FontWeight.SemiBold,
                                            fontSize = 13.sp
                                        )
                                        // take(16) keeps the first 16 characters of the decimal
                                        // id, so a short id such as 42 appears whole.
                                        Text(
                                            text = client.id.toString().take(16),
                                            color = TextMuted,
                                            fontSize = 11.sp
                                        )
                                    }
                                }
                            }
                        }
                        // Confirmation row for the chosen client. While a client is selected, both
                        // the suggestion list and the no-match row stay hidden.
                        if (selectedClient != null) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(EmeraldAccent.copy(alpha = 0.06f), RoundedCornerShape(8.dp))
                                    .border(1.dp, EmeraldAccent.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Icon(
                                        Icons.Default.CheckCircle,
                                        null,
                                        tint = EmeraldAccent,
                                        modifier = Modifier.size(16.dp)
                                    )
                                    Column {
                                        Text(
                                            text = "Cliente Seleccionado: ${(selectedClient)?.name ?: "Desconocido"}",
                                            color = EmeraldAccent,
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 13.sp
                                        )
                                        Text(
                                            text = "ID: ${(selectedClient)?.id ?: ""}",
                                            color = TextMuted,
                                            fontSize = 10.sp
                                        )
                                    }
                                }
                                // Clearing the selection and the query together returns the card
                                // to its empty state: no suggestions, no no-match row, and a
                                // disabled provision button.
                                TextButton(onClick = {
                                    selectedClient = null
                                    clientSearchQuery = ""
                                }) {
                                    Text("Cambiar", color = EmeraldAccent, fontSize = 11.sp)
                                }
                            }
                        }
                        // This row shows whenever there is a query, no match in filteredClients
                        // and no selection. The spinner shows while the directory loads; after
                        // that, the row says that nothing matched.
                        if (clientSearchQuery.isNotEmpty() && filteredClients.isEmpty() && selectedClient == null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (isLoadingClients) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(16.dp),
                                        color = CyanAccent,
                                        strokeWidth = 2.dp
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                }
                                Text(
                                    text = if (isLoadingClients) "Buscando en el directorio..." else "No se encontraron clientes con ese criterio.",
                                    color = TextMuted,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
                // In step 2, the IGG input and the duration chips supply the igg and months values
                // used for the fingerprint and the provision call.
                CyberCard(
                    borderColor = EmeraldAccent.copy(alpha = 0.5f)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "2. Configurar Cuenta Vinculada",
                            style = TextStyle(EmeraldAccent, 12.sp, fontWeight = FontWeight.Bold)
                        )
                        // KeyboardType.Number only chooses the soft keyboard. onValueChange stores
                        // whatever text arrives.
                        OutlinedTextField(
                            value = iggInput,
                            onValueChange = {
                                iggInput = it
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = {
                                Text(
                                    "IGG ID de Lords Mobile *",
                                    color = TextMuted
                                )
                            },
                            placeholder = {
                                Text(
                                    "Ej: 45100550",
                                    color = TextMuted
                                )
                            },
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = EmeraldAccent,
                                unfocusedBorderColor = ObsidianCardBorder,
                                focusedTextColor = TextPrimary,
                                unfocusedTextColor = TextPrimary
                            ),
                            shape = RoundedCornerShape(8.dp),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        // The hint appears only for 1 to 5 characters. An empty field shows
                        // nothing, and 6 or more characters pass, which matches the length >= 6
                        // check that enables the provision button.
                        if (iggInput.isNotEmpty() && iggInput.length < 6) {
                            Text(
                                text = "Ingrese un ID IGG válido.",
                                color = RoseAccent,
                                fontSize = 11.sp
                            )
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                text = "Vigencia del Servicio",
                                color = TextMuted,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 12.sp
                            )
                            // horizontalScroll lets the chips extend sideways instead of wrapping
                            // when monthOptions has more entries than fit on screen.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The chip whose index equals selectedMonthsIndex is highlighted.
                                // option.first is its label, and option.second is the month count
                                // that the provision handler reads later.
                                monthOptions.forEachIndexed { index, option ->
                                    val isOptionSelected = selectedMonthsIndex == index
                                    // clip comes before clickable so the ripple stays inside the
                                    // same rounded shape the Surface draws.
                                    Surface(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(6.dp))
                                            .clickable {
                                                // Only the index is stored. The month count is
                                                // looked up again from monthOptions when the button
                                                // is pressed.
                                                selectedMonthsIndex = index
                                            },
                                        shape = RoundedCornerShape(6.dp),
                                        color = if (isOptionSelected ) EmeraldAccent.copy(alpha = 0.15f) else ObsidianBg,
                                        border = BorderStroke(1.dp, if (isOptionSelected ) EmeraldAccent.copy(alpha = 0.5f) else ObsidianCardBorder)
                                    ) {
                                        Text(
                                            text = option.first,
                                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                            color = if (isOptionSelected ) EmeraldAccent else TextMuted,
                                            fontSize = 11.sp,
                                            fontWeight = if (isOptionSelected ) FontWeight.Bold else FontWeight.Normal
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // This banner is hidden when the error is null.
                if (provisionError != null) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = RoseAccent.copy(alpha = 0.15f)
                    ) {
                        // provisionError is a delegated property, so Kotlin cannot smart-cast it
                        // after the null check. orEmpty supplies a String without needing !!.
                        Text(
                            text = provisionError.orEmpty(),
                            modifier = Modifier.padding(12.dp),
                            color = RoseAccent,
                            fontSize = 12.sp
                        )
                    }
                }
                // The success card stays visible until Confirmar clears provisionResult, and the
                // provision button stays disabled for as long as it is set.
                if (provisionResult != null) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = EmeraldAccent.copy(alpha = 0.15f)
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Icon(
                                    Icons.Default.CheckCircle,
                                    null,
                                    tint = EmeraldAccent,
                                    modifier = Modifier.size(16.dp)
                                )
                                // The !! reads are needed because the delegated property cannot be
                                // smart-cast. Each one sits inside this != null branch of the same
                                // composition.
                                Text(
                                    text = provisionResult!!.message,
                                    color = EmeraldAccent,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 12.sp
                                )
                            }
                            // The client name comes from the response, not from selectedClient.
                            Text(
                                text = "Cliente: ${provisionResult!!.clientName}",
                                color = TextPrimary,
                                fontSize = 11.sp
                            )
                            // The " UTC" suffix is left out only when there is no dateTo, shown as
                            // "permanent".
                            Text(
                                text = "${(provisionResult!!.dateTo ?: "permanent").take(7)}${if (provisionResult!!.dateTo == null ) "" else " UTC"}",
                                color = TextMuted,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
                val buttonText = if (isProvisioning) "Consultando\u2026" else "Revisar o consultar resultado"
                // All four conditions must hold. A selected client, no call in progress, iggInput
                // "451005" (6 characters) and no pending result enable the button. "45100" (5
                // characters) or an unconfirmed result keeps it disabled.
                val enabled = selectedClient != null && !isProvisioning && iggInput.length >= 6 && provisionResult == null
                // The click handler runs in order: guard the client and the admin id, build the
                // fingerprint, get the request from AppPreferences, then switch the UI into its
                // loading state and launch the repository call. Every early return happens before
                // isProvisioning is set, so the button is never left in the loading state.
                CyberButton(
                    text = buttonText,
                    onClick = {
                        val client = selectedClient ?: return@CyberButton
                        val adminId = currentAdminId
                        if (adminId == null) {
                            // This message shows in the error banner, and no request is built or
                            // sent.
                            provisionError = "No se pudo confirmar tu sesi\u00f3n de administrador. Vuelve a entrar."
                            return@CyberButton
                        }
                        val igg = iggInput.trim()
                        val months = monthOptions[selectedMonthsIndex].second
                        // Identifies this request: admin|client|IGG|months
                        val fingerprint = "$adminId|${client.id}|$igg|${months ?: "permanent"}"
                        val request = try {
                            // The fingerprint is passed to AppPreferences.provisionRequest. If it
                            // throws, the handler shows the exception's message and stops before
                            // the fingerprint, the loading flag or the result are touched.
                            AppPreferences.provisionRequest(fingerprint)
                        } catch (e: Exception) {
                            provisionError = e.message
                            return@CyberButton
                        }
                        provisionFingerprint = fingerprint
                        provisionError = null
                        isProvisioning = true
                        scope.launch {
                            // This runs inside the coroutine. The click already stored the
                            // fingerprint, cleared the old error and set isProvisioning, so the
                            // button is disabled and reads "Consultando…" before the call starts.
                            try {
                                // The when maps Op to a value or an exception. Ok saves a
                                // ProvisionReview into reviewedProvisionState, holding the client,
                                // IGG, months, request, fingerprint and response, and then yields
                                // the response as provisionResult. Fail throws, so the catch below
                                // reports its message the same way as any other failure. permanent
                                // is true exactly when the chosen option has no month count.
                                provisionResult = when (val r = adminRepo.provision(igg, client.id, months, request, permanent = months == null)) {
                                    is Op.Ok -> r.value.also { reviewedProvisionState.value = ProvisionReview(client, igg, months, request, fingerprint, it) }
                                    is Op.Fail -> throw Exception(r.message)
                                }
                                // The reload runs only after a successful provision. A failure
                                // jumps to the catch and skips it.
                                loadClients()
                            } catch (e: Exception) {
                                // This fallback text is used when the caught exception carries no
                                // message.
                                provisionError = e.message ?: "No se pudo completar la provisión."
                            } finally {
                                // finally clears the loading flag after both success and failure,
                                // so the button's text returns and its enabled state depends again
                                // on the other conditions.
                                isProvisioning = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled
                )
                // Confirmar is the only control on this tab that clears provisionResult. Clearing
                // it allows a new request from the same form.
                if (provisionResult != null) {
                    TextButton(onClick = {
                        val fingerprint = provisionFingerprint
                        if (fingerprint != null) {
                            // The stored fingerprint, if there is one, is passed to
                            // AppPreferences.newProvision before it is dropped below.
                            AppPreferences.newProvision(fingerprint)
                        }
                        provisionResult = null
                        provisionFingerprint = null
                        provisionError = null
                    }) {
                        Text("Confirmar", color = TextMuted, fontSize = 11.sp)
                    }
                }
            }
        } else {
            // The directory tab runs top to bottom: the search and create row, the order and range
            // row, the paging buttons, then the error, the empty message or the client list.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This field uses the same shared query as the provisioning search. weight(1f)
                    // gives it the width left over after the Nuevo button.
                    OutlinedTextField(
                        value = clientSearchQuery,
                        onValueChange = {
                            clientSearchQuery = it
                            pageOffset = 0
                        },
                        modifier = Modifier.weight(1f),
                        label = {
                            Text(
                                "UUID o nombre...",
                                color = TextMuted
                            )
                        },
                        leadingIcon = {
                            Icon(
                                Icons.Default.Search,
                                null,
                                tint = TextMuted
                            )
                        },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = CyanAccent,
                            unfocusedBorderColor = ObsidianCardBorder,
                            focusedTextColor = TextPrimary,
                            unfocusedTextColor = TextPrimary
                        ),
                        singleLine = true
                    )
                    // The button only sets showCreateClientDialog. No dialog is composed in this
                    // function.
                    Button(
                        onClick = {
                            showCreateClientDialog = true
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = CyanAccent,
                            contentColor = ObsidianBg
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp)
                    ) {
                        Icon(Icons.Default.Add, null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Nuevo", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                // The range reads "41–57 de 57" for a 57-client total at offset 40 with 17 loaded
                // rows. coerceAtMost caps the end at the total, and a zero total with no rows
                // shows "0–0 de 0". The end uses clients.size, the loaded page, not
                // filteredClients.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The toggle switches between "recent" and "name", and any value other than
                    // "recent" becomes "recent". pageOffset returns to 0 so paging restarts at the
                    // first row. Nothing here calls loadClients for the new order or offset.
                    TextButton(onClick = {
                        directoryOrder = if (directoryOrder == "recent" ) "name" else "recent"
                        pageOffset = 0
                    }) {
                        // The label names the current order, not the order a tap switches to.
                        Text(
                            text = if (directoryOrder == "recent" ) "Más recientes" else "Nombre",
                            color = CyanAccent,
                            fontSize = 11.sp
                        )
                    }
                    // Range of the loaded page, e.g. "1–20 de 57"
                    Text(
                        text = "${if (totalClients == 0) 0 else pageOffset + 1}\u2013${(pageOffset + clients.size).coerceAtMost(totalClients)} de $totalClients",
                        color = TextSecondary,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Going back moves by pageSize but never below 0, so offset 10 with pageSize
                    // 20 goes to 0. The button is disabled on the first page and while loading.
                    TextButton(
                        onClick = {
                            pageOffset = (pageOffset - pageSize).coerceAtLeast(0)
                        },
                        enabled = !isLoadingClients && pageOffset > 0
                    ) {
                        Text("Anterior", fontSize = 12.sp)
                    }
                    // Next is enabled only while another page exists. With 57 clients and pageSize
                    // 20, offsets 0 and 20 allow it, but at 40 the check 60 < 57 fails.
                    TextButton(
                        onClick = {
                            pageOffset += pageSize
                        },
                        enabled = !isLoadingClients && pageOffset + pageSize < totalClients
                    ) {
                        Text("Siguiente", fontSize = 12.sp)
                    }
                }
                // This is a second progress bar inside the directory column, in addition to the
                // one under the tab row.
                if (isLoadingClients) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // Copying to a local val lets the null check smart-cast it, which the delegated
                // property cannot do.
                val loadErrorText = loadError
                if (loadErrorText != null) {
                    Text(
                        text = loadErrorText,
                        color = MaterialTheme.colorScheme.error
                    )
                    // The retry button is the only place on this tab that calls loadClients.
                    TextButton(onClick = {
                        loadClients()
                    }) { Text("Reintentar") }
                }
                // The empty message requires that no load is running and no error is set. When
                // there is an error, the else branch still renders the list, so rows already in
                // filteredClients stay visible below the error text.
                if (filteredClients.isEmpty() && !isLoadingClients && loadError == null) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        // The message does not depend on the query, so an empty directory with no
                        // search shows it too.
                        Text(
                            text = "No se encontraron clientes con ese criterio.",
                            color = TextMuted,
                            fontSize = 14.sp
                        )
                    }
                } else {
                    LazyColumn(
                        // A fresh state per loaded page starts it at the top; the keyed default
                        // would keep the old first row in view (a new client or the new order's
                        // first rows would sit above the viewport).
                        state = remember(filteredClients) { LazyListState() },
                        contentPadding = PaddingValues(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Rows are keyed by client id, so Compose keeps each row's item state with
                        // its client when the list changes. Keys must be unique, and a repeated id
                        // in filteredClients makes LazyColumn throw.
                        items(
                            count = filteredClients.size,
                            key = {
                                index: Int -> filteredClients.get(index).id
                            }
                        ) { index: Int ->
                            val client = filteredClients.get(index)
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(ObsidianSurface, RoundedCornerShape(8.dp))
                                    .border(1.dp, ObsidianCardBorder, RoundedCornerShape(8.dp))
                                    .padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(
                                        modifier = Modifier.weight(1f),
                                        verticalArrangement = Arrangement.spacedBy(2.dp)
                                    ) {
                                        // The fallback uses the index in filteredClients, so the
                                        // first row with an empty name reads "Destino 0".
                                        Text(
                                            text = client.name.ifEmpty { "Destino $index" },
                                            color = TextPrimary,
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 13.sp
                                        )
                                        // The id is shown in monospace, cut to its first 18
                                        // characters.
                                        Text(
                                            text = client.id.toString().take(18),
                                            color = CyanAccent,
                                            fontFamily = FontFamily.Monospace,
                                            fontSize = 10.sp
                                        )
                                    }
                                    Row {
                                        // This switches to the provisioning tab with this client
                                        // preselected, an empty IGG field and no result, so the
                                        // provision button enables again once a 6-character IGG ID
                                        // is typed. The search query stays as it is, and the
                                        // selection alone hides the suggestion list.
                                        TextButton(onClick = {
                                            selectedClient = client
                                            iggInput = ""
                                            provisionResult = null
                                            selectedTab = 0
                                        }) {
                                            Text("Aprovisionar", color = EmeraldAccent, fontSize = 10.sp)
                                        }
                                        // Passes the id and the name to the caller's navigation
                                        // callback, with "Gestión" in place of an empty name.
                                        CyberButton(
                                            text = "Gestionar",
                                            onClick = {
                                                onNavigateToClientView(client.id, client.name.ifEmpty { "Gestión" })
                                            },
                                            compact = true
                                        )
                                    }
                                }
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Status is derived only from whether the client manages any account.
                                    Text(
                                        text = "\uD83D\uDCCDSA: ${if (client.managedAccounts == 0 ) "Pendiente" else "Sincronizada"}",
                                        color = TextMuted,
                                        fontSize = 10.sp
                                    )
                                    // The label, button text and accent all follow managedAccounts, so a
                                    // client with a bot shows "Actualizar Bot" in amber.
                                    val botText = if (client.managedAccounts > 0) "✅ Bot configurado" else "❌ Sin bot"
                                    val botBtnText = if (client.managedAccounts > 0) "Actualizar Bot" else "Configurar Bot"
                                    val botBtnAccent = if (client.managedAccounts > 0) AmberAccent else EmeraldAccent
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            text = botText,
                                            color = TextMuted,
                                            fontSize = 10.sp
                                        )
                                        Spacer(modifier = Modifier.width(4.dp))
                                        // Passes the id and the name exactly as stored to
                                        // onAddClientBot, so an empty name is passed unchanged.
                                        TextButton(onClick = {
                                            onAddClientBot(client.id, client.name)
                                        }) {
                                            Text(
                                                text = botBtnText,
                                                color = botBtnAccent,
                                                fontSize = 10.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
