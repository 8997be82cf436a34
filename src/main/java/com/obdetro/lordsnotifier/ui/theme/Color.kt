/*
 * Holds the app's fixed color palette as top-level Color constants in 0xAARRGGBB form. It covers
 * dark background shades, accent colors with translucent companions, text shades and two-color
 * gradient lists. Theme.kt maps several of these into the Material color scheme.
 */
package com.obdetro.lordsnotifier.ui.theme

import androidx.compose.ui.graphics.Color

// ═══════════════════════════════════════════════════════════
//  Dark obsidian base + vibrant accents
// ═══════════════════════════════════════════════════════════

// ── Backgrounds ──
val ObsidianBg         = Color(0xFF07090E)
/**
 * The background shades grow lighter step by step, from ObsidianBg to ObsidianCardBorder.
 */
val ObsidianSurface    = Color(0xFF0B111E)
val ObsidianCard       = Color(0xFF0F172A)
val ObsidianCardInner  = Color(0xFF131D33)
val ObsidianCardBorder = Color(0xFF24324A)

// ── Accent Colors ──
// The *Glow variants are the accent colors with alpha 0x33
val CyanAccent         = Color(0xFF38BDF8)
val CyanGlow           = Color(0x3338BDF8)
val EmeraldAccent      = Color(0xFF34D399)
val EmeraldGlow        = Color(0x3334D399)
val AmberAccent        = Color(0xFFFBBF24)
val AmberGlow          = Color(0x33FBBF24)
val RoseAccent         = Color(0xFFFB7185)
/**
 * This is not a Glow variant. It is an opaque, darker rose meant for filled backgrounds.
 */
val RoseButtonBg       = Color(0xFFE11D48)
val RoseGlow           = Color(0x33FB7185)
val VioletAccent       = Color(0xFFA78BFA)
val VioletGlow         = Color(0x33A78BFA)

// ── Text ──
val TextPrimary        = Color(0xFFF8FAFC)
val TextSecondary      = Color(0xFFCBD5E1)
val TextMuted          = Color(0xFF94A3B8)

// ── Gradients ──
val GradientPrimary = listOf(Color(0xFF0284C7), Color(0xFF2563EB))
/**
 * These hold the same values as ObsidianCard and ObsidianSurface, written again as literals, so
 * changing those constants does not change this gradient.
 */
val GradientCard    = listOf(Color(0xFF0F172A), Color(0xFF0B111E))
val GradientShield  = listOf(Color(0xFF065F46), Color(0xFF047857))
val GradientAlert   = listOf(Color(0xFF881337), Color(0xFFE11D48))
