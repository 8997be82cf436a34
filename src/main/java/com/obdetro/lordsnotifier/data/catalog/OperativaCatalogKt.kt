@file:JvmName("OperativaCatalogKt")

package com.obdetro.lordsnotifier.data.catalog

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Non-integer entries are dropped; a non-array or non-primitive entry yields an empty list.
 */
fun JsonElement.asIntList(): List<Int> = runCatching {
    jsonArray.mapNotNull { it.jsonPrimitive.intOrNull }
}.getOrDefault(emptyList())
