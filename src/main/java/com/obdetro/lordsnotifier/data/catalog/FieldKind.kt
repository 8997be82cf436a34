/*
 * A sealed set of input kinds for a Field, so a when over them can be exhaustive.
 */
package com.obdetro.lordsnotifier.data.catalog

sealed class FieldKind {
    object Toggle : FieldKind()
    data class Select(val choices: List<Choice>) : FieldKind()
    data class Chips(val choices: List<Choice>) : FieldKind()
    data class Number(val min: Long?, val max: Long?) : FieldKind()
}
