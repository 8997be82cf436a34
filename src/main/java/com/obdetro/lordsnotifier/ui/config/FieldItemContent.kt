/*
 * Resolves a list position to its field and renders that field's card, handing the State object
 * itself down so its value is read inside the card body.
 */
package com.obdetro.lordsnotifier.ui.config

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obdetro.lordsnotifier.data.catalog.Field
import com.obdetro.lordsnotifier.data.catalog.Section
import com.obdetro.lordsnotifier.ui.components.CyberCard

/**
 * List entry for the field at [index]: a card holding the field's editor.
 */
@Composable
internal fun LazyItemScope.FieldItemContent(
    items: List<Field>,
    index: Int,
    section: Section,
    viewModel: BotConfigViewModel,
    state: State<BotConfigUiState>,
) {
    // Index must lie within items; otherwise the list lookup throws.
    val field = items[index]
    CyberCard(content = { FieldCardContent(field, section, viewModel, state) })
}
