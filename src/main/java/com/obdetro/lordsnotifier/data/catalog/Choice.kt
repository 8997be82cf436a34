package com.obdetro.lordsnotifier.data.catalog

import kotlinx.serialization.json.JsonPrimitive

/** One option of a select or chip field: the stored value and its label. */
data class Choice(val value: JsonPrimitive, val label: String)
