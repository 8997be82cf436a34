/*
 * Builds the app's theme from a fixed dark Material 3 color scheme and the custom Typography. When
 * it runs inside a real activity, it also paints the status and navigation bars in the background
 * color.
 */
package com.obdetro.lordsnotifier.ui.theme

import android.app.Activity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Any role not named here keeps the default from darkColorScheme.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary            = CyanAccent,
    onPrimary          = ObsidianBg,
    primaryContainer   = CyanGlow,
    secondary          = EmeraldAccent,
    onSecondary        = ObsidianBg,
    background         = ObsidianBg,
    onBackground       = TextPrimary,
    surface            = ObsidianSurface,
    onSurface          = TextPrimary,
    surfaceVariant     = ObsidianCard,
    onSurfaceVariant   = TextSecondary,
    error              = RoseAccent,
    outline            = ObsidianCardBorder,
)

@Composable
fun LordsNotifierTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Previews run in edit mode without an activity window, so the window changes are skipped
    // there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so the bar settings are applied
        // again each time the theme recomposes.
        SideEffect {
            // This requires the view's context to be an Activity; any other context makes the cast
            // throw.
            val window = (view.context as Activity).window
            window.statusBarColor     = ObsidianBg.toArgb()
            window.navigationBarColor = ObsidianBg.toArgb()
            // False asks for light status bar icons, which stay visible against the dark bar.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography  = Typography,
        content     = content
    )
}
