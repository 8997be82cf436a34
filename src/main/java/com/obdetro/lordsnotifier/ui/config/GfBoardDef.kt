/*
 * Holds one board's id, integer percentage, labels, icon asset name and accent colour.
 */
package com.obdetro.lordsnotifier.ui.config

import androidx.compose.ui.graphics.Color

data class GfBoardDef(
    val id: String, val pct: Int, val shortLabel: String, val name: String,
    val sub: String, val iconAsset: String, val accentColor: Color
)
