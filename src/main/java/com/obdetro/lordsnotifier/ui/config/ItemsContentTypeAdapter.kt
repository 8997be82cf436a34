package com.obdetro.lordsnotifier.ui.config

/**
 * Maps an item index to the content type of the item at that index.
 */
internal class ItemsContentTypeAdapter(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException; the content type comes from the
        // item.
        return contentType.invoke(items[index])
    }
}
