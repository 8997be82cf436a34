package com.obdetro.lordsnotifier.ui.importer

import kotlinx.serialization.json.JsonObject

/** One bot parsed from a credentials file, with its import selection. */
data class FileEntry(
    val igg: String,
    val credentials: JsonObject,
    val selected: Boolean = true,
)
