/*
 * Adapts a per-bot content-type function into an index lookup over a fixed bot list.
 */
package com.obdetro.lordsnotifier.ui.dashboard

import com.obdetro.lordsnotifier.data.model.Bot

private class ItemContentTypeLookup(
    private val contentType: (Bot) -> Any?,
    private val items: List<Bot>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
