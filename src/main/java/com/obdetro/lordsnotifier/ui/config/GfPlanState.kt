package com.obdetro.lordsnotifier.ui.config

import kotlinx.serialization.json.JsonObject

/** Full form state for the editor; [original] is the plan JSON it was loaded from. */
data class GfPlanState(
    val version: Int = 1,
    val takeEnabled: Boolean = false,
    val deleteEnabled: Boolean = false,
    val personalFirst: Boolean = true,
    val tieBreaker: String = "shortest",
    val manualMissions: String = "skip",
    val deleteIntervalS: Int = 10,
    val deleteDailyLimit: Int = 0,
    val take: Map<String, GfCellRange> = emptyMap(),
    val delete: Map<String, GfCellRange> = emptyMap(),
    val original: JsonObject = JsonObject(emptyMap()),
)
