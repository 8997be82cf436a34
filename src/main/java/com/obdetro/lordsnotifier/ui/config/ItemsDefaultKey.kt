package com.obdetro.lordsnotifier.ui.config

/**
 * Default content type of a list item: always `null`.
 */
internal object ItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type, whatever is passed.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
