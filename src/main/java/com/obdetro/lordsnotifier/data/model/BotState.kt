/*
 * Groups a title, a description and a Tone into one immutable value.
 */
package com.obdetro.lordsnotifier.data.model

/**
 * As a data class, two states with equal fields compare equal.
 */
data class BotState(val title: String, val description: String, val tone: Tone)
