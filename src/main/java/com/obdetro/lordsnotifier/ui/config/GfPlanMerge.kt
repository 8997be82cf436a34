package com.obdetro.lordsnotifier.ui.config

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Merges [edited] into [original]. For the structured top-level maps (take/delete) merge per key,
 * and object entries per field, instead of replacing wholesale; every other key is replaced.
 */
fun mergeGfPlan(original: JsonObject, edited: JsonObject): JsonObject {
    val merged = original.toMutableMap()
    for ((k, v) in edited) {
        // A non-object take/delete value is replaced whole.
        if (k in setOf("take", "delete") && v is JsonObject) {
            val ek = original[k]
            // A missing or non-object original entry starts the merge from empty.
            val inner: MutableMap<String, JsonElement> = (ek as? JsonObject)?.toMutableMap() ?: mutableMapOf()
            for ((nk, nv) in v) {
                val base = inner[nk] as? JsonObject
                inner[nk] = if (nv is JsonObject && base != null) {
                    // Map plus lets nv's fields override base's, so edited fields win and fields
                    // only in the original survive.
                    JsonObject(base + nv)
                } else {
                    nv
                }
            }
            merged[k] = JsonObject(inner)
        } else {
            merged[k] = v
        }
    }
    return JsonObject(merged)
}
