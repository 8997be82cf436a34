/*
 * Defines four fixed status tones, such as the one SubscriptionInfo requires.
 */
package com.obdetro.lordsnotifier.data.model

enum class Tone { GOOD, WARN, BAD, NEUTRAL }
