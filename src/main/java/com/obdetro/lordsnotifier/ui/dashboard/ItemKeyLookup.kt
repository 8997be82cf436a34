package com.obdetro.lordsnotifier.ui.dashboard

import com.obdetro.lordsnotifier.data.model.Bot

/** Key del ítem en la posición dada. */
private class ItemKeyLookup(
    private val key: (Bot) -> Any,
    private val items: List<Bot>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index lies outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
