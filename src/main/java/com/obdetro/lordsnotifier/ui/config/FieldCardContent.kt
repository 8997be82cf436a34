package com.obdetro.lordsnotifier.ui.config

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.obdetro.lordsnotifier.data.catalog.Field
import com.obdetro.lordsnotifier.data.catalog.Section

/**
 * Card body of a single field: its editor with the current value and whether it was changed.
 */
@Composable
internal fun ColumnScope.FieldCardContent(
    field: Field,
    section: Section,
    viewModel: BotConfigViewModel,
    state: State<BotConfigUiState>,
) {
    val value = state.value.value(field.key)
    // A field counts as modified only while its key is in changes, whatever the value.
    val modified = state.value.changes.containsKey(field.key)
    // The handler is remembered per view model and field, keeping the editor's callback stable.
    FieldEditor(
        field,
        value,
        modified,
        section.asset,
        remember(viewModel, field) { FieldChangeHandler(viewModel, field) },
    )
}
