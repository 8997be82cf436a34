package com.obdetro.lordsnotifier.update

/**
 * UI-facing state for the "Update app" flow.
 */
data class UpdateState(
    /** An update operation is in progress. */
    val busy: Boolean = false,
    /** The release currently known, if any. */
    val release: UpdateRelease? = null,
    /** True once the update is ready. */
    val ready: Boolean = false,
    /** Optional status message. */
    val message: String? = null,
    /** True while an install is running. */
    val installing: Boolean = false
)
