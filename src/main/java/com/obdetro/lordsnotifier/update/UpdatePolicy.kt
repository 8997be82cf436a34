/*
 * Pure rules that decide when update checks and downloads may run, and whether a feed release is
 * acceptable.
 */
package com.obdetro.lordsnotifier.update

import java.net.URI
import kotlin.text.Regex

object UpdatePolicy {
    const val FEED = "https://updates.example/download/android-latest.json"
    const val MAX_BYTES = 150L * 1024 * 1024
    fun coldStartAllowed(isMain: Boolean, restoring: Boolean, pendingImport: Boolean, attemptUntil: Long, now: Long) = isMain && !restoring && !pendingImport && !attemptActive(attemptUntil, now)
    /**
     * A null route is never allowed; otherwise the route must be one of three names, or a
     * dashboard route with a query suffix.
     */
    fun downloadAllowed(route: String?, pendingImport: Boolean, attemptUntil: Long, now: Long) = !pendingImport && !attemptActive(attemptUntil, now) && (route in setOf("portal", "admin_dashboard", "dashboard") || route?.startsWith("dashboard?") == true)
    /**
     * Returns the release unchanged, or throws IllegalArgumentException from require, which
     * AppUpdater catches.
     */
    fun validate(r: UpdateRelease, installed: Long, sdk: Int): UpdateRelease {
        val u = URI(r.url)
        // The URL must use https with the expected host, the default port, and no user info, query
        // or fragment, and its path must name a versioned APK.
        require(u.scheme == "https" && u.host == "updates.example" && u.port == -1 && u.rawUserInfo == null && u.rawQuery == null && u.rawFragment == null && Regex("/download/LordsNotifier-[0-9.]+-[0-9]+\\.apk").matches(u.rawPath)) { "Origen de actualización no válido" }
        // With 41 installed, versionCode must be at least 42. minSdk must lie between 26 and the
        // device SDK, size between 1 byte and 150 MiB, and the hash must be 64 lowercase hex
        // characters.
        require(r.versionCode in (installed + 1)..Int.MAX_VALUE && r.minSdk in 26..sdk && r.size in 1..MAX_BYTES && Regex("[a-f0-9]{64}").matches(r.sha256) && r.versionName.length in 1..32 && r.notes.length <= 1200)
        return r
    }
    // True while an access attempt deadline lies up to 20 minutes ahead.
    fun attemptActive(until: Long, now: Long) = until - now in 1L..1_200_000L
}
