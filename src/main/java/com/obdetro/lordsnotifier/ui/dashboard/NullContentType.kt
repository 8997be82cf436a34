package com.obdetro.lordsnotifier.ui.dashboard

/** Tipo de contenido por defecto: null para cualquier ítem. */
private object NullContentType : (Any?) -> Any? {
    /**
     * Returns null for any item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
