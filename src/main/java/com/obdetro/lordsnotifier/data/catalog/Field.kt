package com.obdetro.lordsnotifier.data.catalog

/** One config field: key, label, optional help text and its input kind. */
data class Field(
    val key: String,
    val label: String,
    val help: String?,
    val kind: FieldKind,
)
