package com.obdetro.lordsnotifier

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.obdetro.lordsnotifier.data.local.AppPreferences
import com.obdetro.lordsnotifier.ui.theme.LordsNotifierTheme
import com.obdetro.lordsnotifier.update.AppUpdater
import com.obdetro.lordsnotifier.update.UpdatePolicy

/** Launcher activity: the whole UI is Compose, starting at the splash route. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPreferences.init(this)
        // The update feed is checked only on a launcher start with no import or access attempt
        // under way.
        if (UpdatePolicy.coldStartAllowed(
                intent?.action == Intent.ACTION_MAIN,
                savedInstanceState != null,
                AppPreferences.pendingImport != null,
                AppPreferences.accessAttemptUntil,
                System.currentTimeMillis()
            )
        ) {
            AppUpdater.coldStart(this)
        }
        setContent { LordsNotifierTheme { AppSurface(this) } }
    }
}
