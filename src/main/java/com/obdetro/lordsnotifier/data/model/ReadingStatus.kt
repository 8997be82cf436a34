package com.obdetro.lordsnotifier.data.model

/**
 * Represents the status of a reading operation.
 *
 * @property text The status text to display
 * @property isStale Whether the reading is stale
 * @property tone The visual tone of the status
 * @property isCurrent Whether the reading is current; defaults to the opposite of [isStale]
 * @property formattedTimestamp The formatted time of the reading, if any
 */
data class ReadingStatus(
    val text: String,
    val isStale: Boolean,
    val tone: Tone,
    val isCurrent: Boolean = !isStale,
    val formattedTimestamp: String? = null
)
