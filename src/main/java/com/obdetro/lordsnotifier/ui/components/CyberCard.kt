/*
 * Gives every card the same 16dp rounded Surface with a 1dp border. The caller can recolour the
 * border, as BotCard does with its state tone. The caller's modifier comes first and fillMaxWidth
 * is chained after it.
 */
package com.obdetro.lordsnotifier.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obdetro.lordsnotifier.ui.theme.ObsidianCard
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder

/** Full-width dark card with a thin accent border; the content is stacked in a padded column. */
@Composable
fun CyberCard(
    modifier: Modifier = Modifier,
    borderColor: Color = ObsidianCardBorder,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = ObsidianCard,
        border = BorderStroke(1.dp, borderColor)
    ) {
        // The content runs in ColumnScope, so callers can use weight and alignment. The 14dp
        // padding sits inside the border.
        Column(modifier = Modifier.padding(14.dp), content = content)
    }
}
