package com.obdetro.lordsnotifier

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.obdetro.lordsnotifier.ui.theme.ObsidianBg

@Composable
internal fun AppSurface(activity: MainActivity) {
    // Fills the whole window with ObsidianBg so no default background shows behind any screen.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = ObsidianBg
    ) { AppContent(activity) }
}
