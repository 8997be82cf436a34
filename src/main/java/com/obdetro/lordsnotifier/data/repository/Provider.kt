/*
 * Pairs each sign-in provider's wire value with its display label.
 */
package com.obdetro.lordsnotifier.data.repository

enum class Provider(val wire: String, val label: String) {
    GOOGLE("google", "Google"),
    FACEBOOK("facebook", "Facebook"),
    IGG("igg_account", "IGG Account"),
}
