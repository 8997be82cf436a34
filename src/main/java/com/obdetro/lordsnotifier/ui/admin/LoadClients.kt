package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.runtime.MutableIntState

/** Asks for a fresh directory load: the screen's loader restarts whenever this counter changes. */
fun loadClients(refresh: MutableIntState) {
    refresh.intValue++
}
