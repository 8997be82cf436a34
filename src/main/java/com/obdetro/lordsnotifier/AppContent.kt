/*
 * Lays out the app's root: an update banner at the top when one applies, and below it a NavHost
 * that starts at the splash route. The banner reads AppUpdater.state and the current back stack
 * entry. The route of that entry goes to UpdatePolicy.downloadAllowed, together with the pending
 * import and the access attempt deadline from AppPreferences. The navigation graph is built inside
 * a remember and handed to NavHost as its builder. Each destination that can end a session gets
 * the shared goToLogin, which empties the back stack before opening Login.
 */
package com.obdetro.lordsnotifier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.obdetro.lordsnotifier.data.local.AppPreferences
import com.obdetro.lordsnotifier.ui.config.BotConfigScreen
import com.obdetro.lordsnotifier.ui.importer.ImporterScreen
import com.obdetro.lordsnotifier.ui.navigation.Screen
import com.obdetro.lordsnotifier.ui.theme.TextSecondary
import com.obdetro.lordsnotifier.update.AppUpdater
import com.obdetro.lordsnotifier.update.UpdatePolicy

/**
 * Takes the activity only so that the banner's button can pass it to AppUpdater.install.
 */
@Composable
internal fun AppContent(activity: MainActivity) {
    val navController = rememberNavController()
    // collectAsState is called with no initial value, so AppUpdater.state is a StateFlow. Each
    // change to its release, ready, installing or message fields recomposes the banner.
    val updaterState by AppUpdater.state.collectAsState()
    // Kept as state so the banner's enabled check reads the route of the destination now on top.
    // The route is null until the graph has its first destination.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Remembered per navController so every screen gets the same lambda, which keeps graphBlock's
    // remember keys stable.
    val goToLogin = remember(navController) {
        {
            navController.navigate(Screen.Login.route) {
                // Popping to 0 inclusively empties the whole back stack, so Back from Login cannot
                // return to a screen of the ended session.
                popUpTo(0) { inclusive = true }
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The banner appears only when a release is known and it is either ready or already
        // installing.
        if (updaterState.release != null &&
            (updaterState.ready || updaterState.installing)
        ) {
            // statusBarsPadding keeps the banner text clear of the system status bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While an install runs the label shows progress. Otherwise it names the ready
                // release by its versionName. weight(1f) gives the text all the row width the
                // button does not need.
                Text(
                    text = if (updaterState.installing) {
                        "Actualizando LordsNotifier…"
                    } else {
                        "LordsNotifier ${updaterState.release?.versionName} lista"
                    },
                    modifier = Modifier.weight(1f),
                    color = TextSecondary
                )
                // Remembered per activity so the button gets the same onClick instance on every
                // recomposition.
                val install = remember(activity) { { AppUpdater.install(activity) } }
                // The button is off while an install runs. Otherwise UpdatePolicy.downloadAllowed
                // decides, given the current route, whether an import is pending, the access
                // attempt deadline and the current time in milliseconds.
                TextButton(
                    onClick = install,
                    enabled = !updaterState.installing &&
                        UpdatePolicy.downloadAllowed(
                            navBackStackEntry?.destination?.route,
                            AppPreferences.pendingImport != null,
                            AppPreferences.accessAttemptUntil,
                            System.currentTimeMillis()
                        )
                ) {
                    Text("Actualizar")
                }
            }
            // The updater message is shown only together with the banner.
            updaterState.message?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Remembered so changes in updater state recompose the banner without rebuilding the
        // navigation graph; it is rebuilt only when navController or goToLogin changes.
        val graphBlock: NavGraphBuilder.() -> Unit = remember(navController, goToLogin) {
        {
        // Splash reports its result only through these three callbacks, so SplashScreen never
        // touches the navController itself.
        composable(Screen.Splash.route) {
            // Every exit removes Splash, so Back never shows it again.
            SplashScreen(
                onNavigateToLogin = { navController.navigate(Screen.Login.route) { popUpTo(Screen.Splash.route) { inclusive = true } } },
                onNavigateToAdminDashboard = { navController.navigate(Screen.AdminDashboard.route) { popUpTo(Screen.Splash.route) { inclusive = true } } },
                onNavigateToClientPortal = { navController.navigate(Screen.Portal.route) { popUpTo(Screen.Splash.route) { inclusive = true } } }
            )
        }
        // Open panel pushes Login with launchSingleTop, so repeated taps do not stack copies. Back
        // reopens Splash and removes Portal, and Splash then looks up the session again.
        composable(Screen.Portal.route) {
            ClientPortalScreen(
                onOpenAdmin = { navController.navigate(Screen.Login.route) { launchSingleTop = true } },
                onBack = { navController.navigate(Screen.Splash.route) { popUpTo(Screen.Portal.route) { inclusive = true } } }
            )
        }
        // LoginDestination(navController) returns a function that is invoked at once with the
        // composable's scope receiver and the back stack entry. Register, AdminDashboard and
        // Dashboard follow the same pattern.
        composable(Screen.Login.route) {
            LoginDestination(navController)(this, it)
        }
        composable(Screen.Register.route) {
            RegisterDestination(navController)(this, it)
        }
        // The admin dashboard also gets goToLogin, so a session that ends inside it clears the
        // whole back stack.
        composable(Screen.AdminDashboard.route) {
            AdminDashboardDestination(navController, goToLogin)(this, it)
        }
        // Both Dashboard arguments are nullable strings with a null default, so the route can be
        // opened without them.
        composable(
            route = Screen.Dashboard.route,
            arguments = listOf(
                navArgument("client_id") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("client_name") { type = NavType.StringType; nullable = true; defaultValue = null }
            )
        ) {
            DashboardDestination(navController, goToLogin)(this, it)
        }
        // iggId has no default, while name may be missing and then reads as null.
        composable(
            route = Screen.BotConfig.route,
            arguments = listOf(
                navArgument("iggId") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType; nullable = true; defaultValue = null }
            )
        ) {
            // orEmpty passes an empty id instead of null when the arguments bundle is missing. No
            // icon is supplied from this route.
            BotConfigScreen(
                iggId = it.arguments?.getString("iggId").orEmpty(),
                icon = null,
                onNavigateBack = { navController.popBackStack() },
                onSessionExpired = goToLogin
            )
        }
        // All three importer arguments are optional and default to null.
        composable(
            route = Screen.Importer.route,
            arguments = listOf(
                navArgument("renew") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("client_id") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("client_name") { type = NavType.StringType; nullable = true; defaultValue = null }
            )
        ) {
            // Both a successful import and Back just pop back to the screen that opened the
            // importer. Logout goes through goToLogin.
            ImporterScreen(
                onImportSuccess = {
                    navController.popBackStack()
                },
                onBack = { navController.popBackStack() },
                onLogout = goToLogin
            )
        }
        }
        }
        // weight(1f) gives the NavHost all the height left below the banner.
        NavHost(
            navController = navController,
            startDestination = Screen.Splash.route,
            modifier = Modifier.weight(1f),
            builder = graphBlock
        )
    }
}
