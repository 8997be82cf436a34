/*
 * A value-compared data holder with an on flag and min and max integers.
 */
package com.obdetro.lordsnotifier.ui.config

data class GfCellRange(val on: Boolean, val min: Int, val max: Int)
