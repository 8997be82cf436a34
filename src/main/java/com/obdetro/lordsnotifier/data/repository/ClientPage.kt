/*
 * Holds one page of clients along with the overall total, the page's starting offset and its page
 * size.
 */
package com.obdetro.lordsnotifier.data.repository

data class ClientPage(
    val clients: List<ClientItem>,
    val total: Int,
    val offset: Int,
    val pageSize: Int,
)
