/*
 * Emits three filter chips into a flow row, one for each key ALL, CONNECTED and SHIELD_OFF, each
 * labelled in Spanish with a count. A chip is selected when state.selectedFilter equals its key,
 * and clicking only reports that key through onFilterSelect, so the caller owns the selection. The
 * ALL count is the bot list size; the other two counts come from the caller.
 */
package com.obdetro.lordsnotifier.ui.dashboard

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianBg
import com.obdetro.lordsnotifier.ui.theme.ObsidianCard
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder
import com.obdetro.lordsnotifier.ui.theme.RoseButtonBg
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

@Composable
@OptIn(ExperimentalLayoutApi::class)
fun FlowRowScope.FilterChips(
    state: DashboardUiState,
    connectedCount: Int,
    shieldOffCount: Int,
    onFilterSelect: (String) -> Unit
) {
    // Keys must match the strings stored in selectedFilter; for example, "CONNECTED" highlights
    // only the second chip, and an unknown value highlights none.
    listOf(
        "ALL"         to "Todos (${state.bots.size})",
        "CONNECTED"   to "Conectados ($connectedCount)",
        "SHIELD_OFF"  to "⚠ Sin escudo ($shieldOffCount)"
    ).forEach { (filter, label) ->
        val selected = state.selectedFilter == filter
        // When selected, SHIELD_OFF shows white text on rose, while the other two show the dark
        // background colour on cyan.
        val selectedLabelColor = if (filter == "SHIELD_OFF") Color.White else ObsidianBg
        // The same SHIELD_OFF test picks the label, container and border colours, so they stay
        // consistent. The 48dp minimum keeps each chip at least that tall.
        FilterChip(
            selected = selected,
            onClick = { onFilterSelect(filter) },
            label = { Text(label, color = if (selected) selectedLabelColor else TextSecondary) },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = ObsidianCard, labelColor = TextSecondary,
                selectedContainerColor = if (filter == "SHIELD_OFF") RoseButtonBg else CyanAccent,
                selectedLabelColor     = selectedLabelColor
            ),
            border = FilterChipDefaults.filterChipBorder(
                selected        = selected,
                selectedBorderColor = if (filter == "SHIELD_OFF") RoseButtonBg else CyanAccent,
                borderColor         = ObsidianCardBorder,
                enabled             = true
            ),
            modifier = Modifier.heightIn(min = 48.dp)
        )
    }
}
