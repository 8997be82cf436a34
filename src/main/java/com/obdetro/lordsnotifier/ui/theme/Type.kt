/*
 * Defines the app's Typography. Each listed style comes from one bold 28sp base by copying it and
 * changing size, weight and line height. Styles not listed keep the Material 3 defaults.
 */
package com.obdetro.lordsnotifier.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Custom typography
private val baseTextStyle = TextStyle(
    fontSize = 28.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = FontFamily.Default,
    lineHeight = 34.sp
)

/**
 * Every role uses FontFamily.Default, and only headlineLarge uses the base style unchanged.
 */
val Typography = Typography(
    headlineLarge  = baseTextStyle,
    headlineMedium = baseTextStyle.copy(fontSize = 22.sp, lineHeight = 28.sp),
    titleLarge     = baseTextStyle.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp),
    titleMedium    = baseTextStyle.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
    bodyLarge      = baseTextStyle.copy(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp),
    bodyMedium     = baseTextStyle.copy(fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp),
    labelSmall     = baseTextStyle.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 14.sp),
)
