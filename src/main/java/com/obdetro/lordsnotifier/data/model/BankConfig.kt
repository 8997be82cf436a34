/*
 * Holds the bank feature's settings as one immutable record: command channels and prefix,
 * auto-deposit, per-resource minimum reserves and give limits.
 */
package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any absent property from its default here, so input
 * lacking some fields still decodes.
 */
@Serializable
data class BankConfig(
    val bankEnabled: Boolean = true,

    // Commands
    val allowChatCommands: Boolean = false,
    val allowMailCommands: Boolean = true,
    val commandPrefix: String = "%",

    // Auto-deposit
    val autoGatherDeposit: Boolean = true,

    // Per-resource minimum reserves
    val minReserveFoodM: Int = 50,
    val minReserveStoneM: Int = 20,
    val minReserveWoodM: Int = 20,
    val minReserveOreM: Int = 20,
    val minReserveGoldM: Int = 10,

    // Give limits
    val maxSupplyPerMarchM: Int = 6,
    val trustedMembersOnly: Boolean = false
)
