/*
 * Renders the bot configuration editor for one account. BotConfigScreen collects the view model's
 * UI state and loads it for the given iggId. It shows one tab per section, and each tab's list
 * holds an optional section-specific panel followed by one FieldItemContent row per field. Pending
 * changes drive the save/discard bar, the back-navigation guard and the discard dialog. Snackbar
 * messages are shown and then cleared, and an expired session is passed to onSessionExpired.
 * FieldEditor picks a toggle, number box, dropdown or chip group from the field's FieldKind and
 * reports each accepted value to onChange as a JsonElement.
 */
package com.obdetro.lordsnotifier.ui.config

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.obdetro.lordsnotifier.data.catalog.Field
import com.obdetro.lordsnotifier.data.catalog.FieldKind
import com.obdetro.lordsnotifier.data.catalog.asIntList
import com.obdetro.lordsnotifier.ui.components.CyberButton
import com.obdetro.lordsnotifier.ui.components.GameAssetIcon
import com.obdetro.lordsnotifier.ui.components.SettingSwitchRow
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianBg
import com.obdetro.lordsnotifier.ui.theme.ObsidianCard
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder
import com.obdetro.lordsnotifier.ui.theme.ObsidianSurface
import com.obdetro.lordsnotifier.ui.theme.RoseAccent
import com.obdetro.lordsnotifier.ui.theme.TextMuted
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pantalla de configuración del bot de una cuenta, organizada en pestañas
 * por sección.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BotConfigScreen(
    iggId: String,
    icon: String?,
    onNavigateBack: () -> Unit,
    onSessionExpired: () -> Unit,
    viewModel: BotConfigViewModel = viewModel()
) {
    // The raw State object is kept so it can be handed to FieldItemContent further down, while the
    // delegated state below reads its current value in this function.
    val stateHolder = viewModel.uiState.collectAsState()
    val state by stateHolder
    val snackbar = remember { SnackbarHostState() }
    val tabIndex = remember { mutableIntStateOf(0) }
    var confirmLeave by remember { mutableStateOf(false) }

    // Keyed on iggId, so the load runs on first composition and again only when a different
    // account is shown, not on every recomposition.
    LaunchedEffect(iggId) { viewModel.load(iggId) }
    // showSnackbar suspends until the snackbar goes away, and only then is the message cleared.
    // Because the key passes through null, the same text can appear again later.
    LaunchedEffect(state.message) {
        val message = state.message
        if (message != null) {
            snackbar.showSnackbar(message)
            viewModel.clearMessage()
        }
    }
    // Keyed on the flag, so the callback fires once when sessionExpired becomes true, including
    // when it is already true on first composition.
    LaunchedEffect(state.sessionExpired) {
        if (state.sessionExpired) onSessionExpired()
    }

    // Si hay cambios sin guardar, pedir confirmación antes de salir.
    val guardedBack: () -> Unit = remember(state, onNavigateBack) {
        {
            // The lambda is remembered with state as a key, so it reads the current change list;
            // without that key it would keep checking the list it captured first.
            if (state.changes.isNotEmpty()) confirmLeave = true else onNavigateBack()
        }
    }
    // System back and the back gesture ask the same question while changes are pending.
    BackHandler(enabled = state.changes.isNotEmpty(), onBack = guardedBack)

    // confirmLeave is set only by guardedBack. Confirming calls discard before onNavigateBack so
    // the dropped edits are also cleared in the view model; dismissing or "Seguir editando" only
    // closes the dialog.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { Text("Descartar cambios") },
            text = {
                Text(
                    "Tienes ${state.changes.size} cambio(s) sin guardar. Si sales, se descartan.",
                    color = TextSecondary,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmLeave = false
                    viewModel.discard()
                    onNavigateBack()
                }) { Text("Descartar y salir") }
            },
            dismissButton = {
                TextButton(onClick = { confirmLeave = false }) { Text("Seguir editando") }
            },
            containerColor = ObsidianCard,
        )
    }

    // The bottom bar exists only while there are pending changes, so the content area regains that
    // space once the changes are saved or discarded.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With no icon, both the image and its spacer are skipped, so the title
                        // starts flush.
                        if (icon != null) {
                            GameAssetIcon(icon, size = 24.dp)
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(
                            "CONFIGURACIÓN · $iggId",
                            color = TextPrimary,
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = guardedBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Volver",
                            tint = CyanAccent
                        )
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.load(iggId, true) }, enabled = !state.isLoading) {
                        // The refresh button is disabled while isLoading is true and calls load
                        // with true as its second argument, the same call the retry button makes.
                        Icon(Icons.Filled.Refresh, contentDescription = "Recargar", tint = CyanAccent)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ObsidianSurface)
            )
        },
        bottomBar = {
            if (state.changes.isNotEmpty()) {
                // The count is the size of state.changes; with three entries the bar reads "3
                // cambio(s) sin guardar". Save and discard go straight to the view model with no
                // confirmation step.
                Surface(color = ObsidianSurface) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the label all the leftover width, which pushes both
                        // buttons to the end of the row.
                        Text(
                            "${state.changes.size} cambio(s) sin guardar",
                            color = TextSecondary,
                            modifier = Modifier.weight(1f)
                        )
                        TextButton(onClick = { viewModel.discard() }) { Text("DESCARTAR", color = TextMuted) }
                        CyberButton("GUARDAR", onClick = { viewModel.save() })
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = ObsidianBg
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Branch order decides what shows. When isLoading and loadError are both set, only the
            // spinner appears, and an error hides the "no modules" text even when sections is
            // empty.
            when {
                // Estados excluyentes: cargando, error de carga (con reintento),
                // sin módulos o contenido.
                state.isLoading -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = CyanAccent) }

                state.loadError != null -> Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // state is a delegated property and cannot be smart-cast, so orEmpty is needed
                    // even though the branch already checked for null.
                    Text(
                        state.loadError.orEmpty(),
                        color = RoseAccent,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(16.dp))
                    // Retry makes the same load call as the toolbar refresh button.
                    CyberButton("REINTENTAR", onClick = { viewModel.load(iggId, true) })
                }

                state.sections.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "No se encontraron módulos para esta cuenta.",
                        color = TextMuted,
                        textAlign = TextAlign.Center
                    )
                }

                else -> {
                    // Clamps a stale index after the section list shrinks. For example, tabIndex 5
                    // with three sections gives tab 2, and the stored index itself stays 5.
                    val safeTab = tabIndex.intValue.coerceIn(0, state.sections.lastIndex)
                    // Tapping a tab only writes tabIndex; the recomposition that follows reselects
                    // the section and its list state.
                    ScrollableTabRow(
                        selectedTabIndex = safeTab,
                        containerColor = ObsidianSurface,
                        contentColor = CyanAccent,
                        edgePadding = 8.dp,
                        tabs = {
                            state.sections.forEachIndexed { index, section ->
                                Tab(
                                    selected = safeTab == index,
                                    selectedContentColor = CyanAccent,
                                    unselectedContentColor = TextMuted,
                                    onClick = { tabIndex.intValue = index },
                                    text = {
                                        Text(
                                            text = section.title,
                                            fontWeight = if (safeTab == index)
                                                FontWeight.Bold else FontWeight.Normal
                                        )
                                    }
                                )
                            }
                        }
                    )
                    // safeTab is already in range, so this index lookup cannot go out of bounds.
                    val current = state.sections[safeTab]
                    // Clave por sección → LazyColumn fresca al cambiar de tab
                    // (evita arrastrar el scroll de la pestaña anterior).
                    val listState = remember(safeTab) { LazyListState() }
                    // Panels are chosen by exact section title. Any title not named in the when
                    // gets no panel, only its field rows.
                    LazyColumn(
                        state = listState,
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Las secciones con editor propio muestran su panel
                        // antes de los campos.
                        when (current.title) {
                            "Cacería" -> item { huntContent(viewModel, state) }
                            "Familiares & Pactos" -> item { familyContent(state) }
                            "Barco & Coliseo" -> item { shipContent(viewModel, state) }
                            "Fortalezas" -> item { fortressContent(state) }
                            "Guild Fest" -> item { guildFestContent(viewModel, state) }
                            "Banco" -> item { bankContent(state) }
                            "Equipos & Forja", "Mochila & Castillo" -> item { extraContent(viewModel, state) }
                        }
                        // Guild Fest se edita solo con su panel; sus campos no se listan.
                        if (current.title != "Guild Fest") {
                            // Each row is keyed by field.key, so keys must be unique within a
                            // section because a lazy list rejects duplicate keys. The list and
                            // index are passed instead of the field itself.
                            items(current.fields.size, key = { current.fields[it].key }) { index ->
                                FieldItemContent(current.fields, index, current, viewModel, stateHolder)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Editor adaptado a cada [FieldKind]. Siempre con etiqueta primero (sin
 * contexto previo en la pantalla); los campos modificados llevan «•».
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun FieldEditor(
    field: Field,
    value: JsonElement?,
    required: Boolean,
    icon: String? = null,
    onChange: (JsonElement) -> Unit
) {
    // The marker is appended only when required is true. For example, label "Oro" becomes "Oro
    // •", with two spaces before the bullet.
    val title = field.label + if (required) "  •" else ""
    // Toggle is matched by equality, while the other kinds are type checks that smart-cast kind so
    // their min, max and choices can be read.
    when (val kind = field.kind) {
        // The switch is on only for a primitive that parses as boolean true. A null value, an
        // array, or text such as "yes" all show as off, and each flip emits a boolean primitive.
        FieldKind.Toggle -> SettingSwitchRow(
            title = title,
            subtitle = field.help,
            checked = (value as? JsonPrimitive)?.booleanOrNull == true,
            onCheckedChange = { onChange(JsonPrimitive(it)) },
            icon = icon
        )
        is FieldKind.Number -> {
            // A missing or non-primitive value starts the box empty, so the error text asks for a
            // number.
            val current = (value as? JsonPrimitive)?.contentOrNull.orEmpty()
            // The local text is reset whenever the incoming value's content changes. Invalid or
            // out-of-range typing stays local, because nothing is emitted for it.
            var text by remember(current) { mutableStateOf(current) }
            // An empty box or a lone "-" does not parse, so both give "Escribe un número.".
            val number = text.toLongOrNull()
            // The number is checked against min first, then max. With min 1, the entry "0" gives
            // "Mínimo 1." and is not emitted.
            val error = when {
                number == null -> "Escribe un número."
                kind.min != null && number < kind.min -> "Mínimo ${kind.min}."
                kind.max != null && number > kind.max -> "Máximo ${kind.max}."
                else -> null
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    GameAssetIcon(icon, size = 24.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(title, color = TextPrimary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            }
            field.help?.let {
                Text(it, color = TextSecondary, fontSize = 12.sp)
            }
            Spacer(Modifier.height(6.dp))
            // Input keeps only digits and '-' and is cut to 12 characters, so "1,5a" becomes "15".
            // Only in-range values reach onChange. If the caller returns the emitted value, text
            // resets to its content, so "007" becomes "7".
            OutlinedTextField(
                value = text,
                onValueChange = { raw ->
                    text = raw.filter { it.isDigit() || it == '-' }.take(12)
                    text.toLongOrNull()
                        ?.takeIf { (kind.min == null || it >= kind.min) && (kind.max == null || it <= kind.max) }
                        ?.let { onChange(JsonPrimitive(it)) }
                },
                modifier = Modifier.fillMaxWidth(),
                isError = error != null,
                supportingText = {
                    Text(
                        error ?: listOfNotNull(
                            kind.min?.let { "mín. $it" },
                            kind.max?.let { "máx. $it" }
                        ).joinToString(" · "),
                        fontSize = 11.sp
                    )
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextPrimary,
                    unfocusedTextColor = TextPrimary,
                    focusedBorderColor = CyanAccent,
                    unfocusedBorderColor = ObsidianCardBorder
                )
            )
        }
        is FieldKind.Select -> {
            // Whether the menu is open lives only in this composition and is not keyed on the
            // value.
            var expanded by remember { mutableStateOf(false) }
            // Matching compares content strings, so a numeric 1 and a string "1" both match a
            // choice whose value content is "1". With no match, the raw content is shown, and
            // JsonNull or a missing value shows "—".
            val current = kind.choices.firstOrNull {
                it.value.content == (value as? JsonPrimitive)?.content
            }?.label ?: value?.jsonPrimitive?.contentOrNull ?: "—"
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    GameAssetIcon(icon, size = 24.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(title, color = TextPrimary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            }
            field.help?.let { Text(it, color = TextSecondary, fontSize = 12.sp) }
            Spacer(Modifier.height(6.dp))
            // The read-only text field acts as the menu anchor, so tapping it opens the list and
            // the field cannot be typed into.
            ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                OutlinedTextField(
                    value = current,
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier
                        .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                        .fillMaxWidth(),
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = CyanAccent,
                        unfocusedBorderColor = ObsidianCardBorder
                    )
                )
                // Selecting an item closes the menu and emits the choice's JsonElement unchanged,
                // even when it matches the value already stored.
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    kind.choices.forEach { choice ->
                        DropdownMenuItem(
                            text = { Text(choice.label, color = TextPrimary) },
                            onClick = {
                                expanded = false
                                onChange(choice.value)
                            }
                        )
                    }
                }
            }
        }
        is FieldKind.Chips -> {
            // With no value, no chips are selected. Turning the list into a set also collapses
            // duplicate ids.
            val selected = value?.let { element ->
                element.asIntList().toSet()
            }.orEmpty()
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    GameAssetIcon(icon, size = 24.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(title, color = TextPrimary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            }
            field.help?.let { Text(it, color = TextSecondary, fontSize = 12.sp) }
            Spacer(Modifier.height(6.dp))
            // FlowRow wraps chips onto extra lines when they don't fit the width.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                kind.choices.forEach { choice ->
                    val id = choice.value.content.toInt()
                    // Each chip's id is the integer content of its choice value, and a chip is on
                    // when that id is in the current set.
                    val on = id in selected
                    FilterChip(
                        selected = on,
                        onClick = {
                            val next = if (on) selected - id else selected + id
                            // Solo gather_preferred_types admite quedar vacía.
                            if (next.isNotEmpty() || field.key == "gather_preferred_types") {
                                // Each tap emits a fresh array sorted in ascending order; with {3,
                                // 1} selected, tapping 2 emits [1, 2, 3]. Removing the last
                                // selected chip emits nothing unless the key is
                                // gather_preferred_types, so other chip fields cannot become empty
                                // here.
                                onChange(JsonArray(next.sorted().map { JsonPrimitive(it) }))
                            }
                        },
                        label = { Text(choice.label) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = CyanAccent,
                            selectedLabelColor = ObsidianBg,
                            containerColor = ObsidianSurface,
                            labelColor = TextSecondary
                        )
                    )
                }
            }
        }
    }
}
