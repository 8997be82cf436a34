package com.obdetro.lordsnotifier.ui.config

/**
 * Default content type of a list item: always `null`.
 */
internal object ItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type, whatever is passed.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
