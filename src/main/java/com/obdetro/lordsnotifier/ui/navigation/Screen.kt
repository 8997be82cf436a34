/*
 * Defines each navigation destination as a route pattern. Destinations with arguments pair a
 * placeholder pattern with a createRoute builder. The builder fills in only the values it is given
 * and passes free text through Uri.encode.
 */
package com.obdetro.lordsnotifier.ui.navigation

import android.net.Uri

sealed class Screen(val route: String) {
    object Splash : Screen("splash")
    object Portal : Screen("portal")
    object Login : Screen("login")
    object Register : Screen("register")
    object Dashboard : Screen("dashboard?client_id={client_id}&client_name={client_name}") {
        fun createRoute(clientId: Long? = null, clientName: String? = null): String {
            val params = mutableListOf<String>()
            if (clientId != null) params.add("client_id=$clientId")
            if (!clientName.isNullOrBlank()) params.add("client_name=${Uri.encode(clientName)}")
            // For example, createRoute(5, "A B") gives "dashboard?client_id=5&client_name=A%20B".
            // With no arguments it returns plain "dashboard", and a blank name is left out.
            return if (params.isEmpty()) "dashboard" else "dashboard?${params.joinToString("&")}"
        }
    }
    object Importer : Screen("importer?renew={renew}&client_id={client_id}&client_name={client_name}") {
        fun createRoute(renew: String?, clientId: Long? = null, clientName: String? = null): String {
            val params = mutableListOf<String>()
            if (renew != null) params.add("renew=${Uri.encode(renew)}")
            if (clientId != null) params.add("client_id=$clientId")
            // Here only a null name is skipped, so an empty or blank name is still added, unlike
            // in Dashboard.
            if (clientName != null) params.add("client_name=${Uri.encode(clientName)}")
            val query = if (params.isEmpty()) "" else "?" + params.joinToString("&")
            return "importer$query"
        }
    }
    object AdminDashboard : Screen("admin_dashboard")
    object BotConfig : Screen("bot_config/{iggId}?name={name}") {
        /**
         * iggId is placed into the path as given, while name is encoded.
         */
        fun createRoute(iggId: String, name: String) = "bot_config/$iggId?name=${Uri.encode(name)}"
    }
}
