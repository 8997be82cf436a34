package com.obdetro.lordsnotifier.ui.config

/**
 * Maps an item index to the key of the item at that index.
 */
internal class ItemsKeyAdapter(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException; the key comes from the item.
        return key.invoke(items[index])
    }
}
