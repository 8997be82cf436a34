package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.obdetro.lordsnotifier.ui.theme.RoseAccent

/** Content of the top bar's logout button. */
fun logoutIconContent(): @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Cerrar sesión", tint = RoseAccent)
}
