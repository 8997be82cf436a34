package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.obdetro.lordsnotifier.ui.theme.CyanAccent

/** Content of the top bar's refresh button. */
fun refreshIconContent(): @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, contentDescription = "Actualizar", tint = CyanAccent)
}
