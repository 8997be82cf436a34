package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

/**
 * Top bar title: the panel's name over the signed-in admin's name. A plain lambda, since a class
 * implementing a composable function type has no Function2.invoke(Object, Object) for the slot to call.
 */
internal fun AdminDashboardScreenTitle(currentAdminName: MutableState<String>): @Composable () -> Unit = {
    Column {
        Text("ADMINISTRACIÓN", color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        if (currentAdminName.value.isNotEmpty()) {
            Text(currentAdminName.value, color = TextSecondary, fontSize = 11.sp)
        }
    }
}
