package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

/** Top bar title: the panel's name over the signed-in admin's name. */
internal class AdminDashboardScreenTitle(
    private val currentAdminName: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            Text("ADMINISTRACIÓN", color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            if (currentAdminName.value.isNotEmpty()) {
                Text(currentAdminName.value, color = TextSecondary, fontSize = 11.sp)
            }
        }
    }
}
