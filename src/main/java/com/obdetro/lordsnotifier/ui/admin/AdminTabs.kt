/*
 * Draws two admin tabs that share one MutableIntState for the selection: index 0 is the service
 * tab, and index 1 is the clients tab, which also shows the client count. Clicking a tab writes
 * its index into that state. Each label reads intValue during composition, so both tabs restyle,
 * and the count updates, whenever either state changes.
 */
package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

private class AdminTabs(
    private val selectedTab: MutableIntState,
    private val totalClients: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Tab(
            selected = selectedTab.intValue == 0,
            onClick = remember(selectedTab) { { selectedTab.intValue = 0 } },
            text = {
            Text(
                "Servicio",
                color = if (selectedTab.intValue == 0) CyanAccent else TextSecondary,
                fontSize = 13.sp,
                fontWeight = if (selectedTab.intValue == 0) {
                    FontWeight.Bold
                } else {
                    FontWeight.Normal
                }
            )
        }
        )
        Tab(
            selected = selectedTab.intValue == 1,
            onClick = remember(selectedTab) { { selectedTab.intValue = 1 } },
            text = {
            Text(
                "Clientes (" + totalClients.intValue + ")",
                color = if (selectedTab.intValue == 1) CyanAccent else TextSecondary,
                fontSize = 13.sp,
                fontWeight = if (selectedTab.intValue == 1) {
                    FontWeight.Bold
                } else {
                    FontWeight.Normal
                }
            )
        }
        )
    }
}
