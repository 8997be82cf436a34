/*
 * Lays out a numeric setting as a header row with the label on the left and the value on the
 * right, then the Material slider, then an optional note, with the caller's accent colour on the
 * value and the slider. It holds no state: the caller owns value and must store what onValueChange
 * reports for the thumb to move.
 */
package com.obdetro.lordsnotifier.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

/** Label with the current value (whole number plus [valueSuffix]), a slider and an optional note. */
@Composable
fun SettingSliderRow(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int = 0,
    description: String? = null,
    valueSuffix: String = "",
    accentColor: Color = CyanAccent
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // weight(1f) gives the label all remaining width, keeping the value text pinned to the
            // right edge.
            Text(label, color = TextPrimary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // toInt truncates toward zero, so 7.9 shows as 7 followed by the suffix.
            Text("${value.toInt()}$valueSuffix", color = accentColor, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
        // steps counts the stops between the two ends. For example, steps = 3 on 0f..100f allows
        // 0, 25, 50, 75 and 100, and 0 means continuous.
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = valueRange,
            steps = steps,
            colors = SliderDefaults.colors(
                thumbColor = accentColor,
                activeTrackColor = accentColor,
                inactiveTrackColor = ObsidianCardBorder
            )
        )
        // The note is omitted entirely when description is null.
        if (description != null) Text(description, color = TextSecondary, fontSize = 12.sp)
    }
}
