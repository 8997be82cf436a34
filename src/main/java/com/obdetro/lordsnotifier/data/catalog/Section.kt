/*
 * Titled group of editable fields, with an optional image asset path.
 */
package com.obdetro.lordsnotifier.data.catalog

data class Section(val title: String, val icon: String, val fields: List<Field>,
                   val asset: String? = null)
