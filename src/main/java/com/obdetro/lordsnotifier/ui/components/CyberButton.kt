/*
 * Wraps a Material Button in the app's cyan-on-dark colours, with grey colours when disabled, so
 * busy actions look plainly inactive. The compact flag changes three things together: a fixed 34dp
 * height, 12×4dp content padding instead of the Material default, and 12sp text instead of 14sp.
 */
package com.obdetro.lordsnotifier.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianBg
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder
import com.obdetro.lordsnotifier.ui.theme.TextMuted

/** Cyan action button; [compact] makes it lower with smaller text for use inside cards. */
@Composable
fun CyberButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false
) {
    // The compact height is added after the caller's modifier. The full-size variant applies the
    // caller's modifier untouched.
    Button(
        onClick = onClick,
        modifier = if (compact) modifier.height(34.dp) else modifier,
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = CyanAccent,
            contentColor = ObsidianBg,
            disabledContainerColor = ObsidianCardBorder,
            disabledContentColor = TextMuted
        ),
        contentPadding = if (compact) PaddingValues(horizontal = 12.dp, vertical = 4.dp) else ButtonDefaults.ContentPadding
    ) {
        // The label is always bold, and only its size depends on compact.
        Text(text, fontWeight = FontWeight.Bold, fontSize = if (compact) 12.sp else 14.sp)
    }
}
