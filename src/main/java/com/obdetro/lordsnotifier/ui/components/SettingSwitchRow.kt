/*
 * Lays out a toggle setting as one row: an optional asset icon, a text column that takes the
 * remaining width, and the switch pinned to the right. It is stateless, so the caller owns checked
 * and must apply what onCheckedChange reports. Only the switch reacts to taps, not the title or
 * the row. The icon string is an asset path handed to GameAssetIcon.
 */
package com.obdetro.lordsnotifier.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianBg
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

/** Title, optional subtitle and icon (asset path), and a switch on the right. */
@Composable
fun SettingSwitchRow(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    accentColor: Color = CyanAccent,
    icon: String? = null
) {
    // The caller's modifier comes first, then full width and 4dp vertical padding.
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and its spacer go together. If the asset does not decode, GameAssetIcon draws
        // nothing but the 8dp gap remains.
        if (icon != null) {
            GameAssetIcon(icon, size = 24.dp)
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) pushes the switch to the edge, and a long title wraps instead of squeezing
        // the switch.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = TextPrimary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            if (subtitle != null) Text(subtitle, color = TextSecondary, fontSize = 12.sp)
        }
        Spacer(Modifier.width(8.dp))
        // Only the checked thumb and track and the unchecked border are themed. All other switch
        // colours are Material defaults.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = ObsidianBg,
                checkedTrackColor = accentColor,
                uncheckedBorderColor = ObsidianCardBorder
            )
        )
    }
}
