/*
 * Immutable client record; username, email and phone may be null, while the other fields are
 * always set.
 */
package com.obdetro.lordsnotifier.data.repository

data class ClientItem(
    val id: Long,
    val name: String,
    val username: String?,
    val email: String?,
    val phone: String?,
    val managedAccounts: Int,
)
