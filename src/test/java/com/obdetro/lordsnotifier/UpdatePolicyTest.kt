/*
 * Checks UpdatePolicy with plain calls on a fixed clock: which feed entries validate, how long a
 * recorded attempt stays active, and from which routes and states a download or a cold start may
 * begin. Each rejected case changes one field or flag of a valid baseline.
 */
package com.obdetro.lordsnotifier

import com.obdetro.lordsnotifier.update.UpdatePolicy
import com.obdetro.lordsnotifier.update.UpdateRelease
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatePolicyTest {
    private val apk = "https://updates.example/download/LordsNotifier-1.6.0-16.apk"
    /**
     * Valid baseline: versionCode 16, a 64-character lowercase hex digest and 4096 bytes.
     */
    private val good = UpdateRelease(16, "1.6.0", apk, "0f".repeat(32), 4096)
    private val now = 1_700_000_000_000L

    @Test
    fun validateAcceptsOnlyANewerOfficialRelease() {
        // With 15 and 35 as the last two arguments, versionCode 15 fails while 16 passes, and
        // minSdk 36 fails while 35 passes; a valid release comes back equal to the input.
        assertEquals(good, UpdatePolicy.validate(good, 15, 35))
        // Each field at its accepted limit; one more in size, name or notes fails below.
        val edges = good.copy(minSdk = 35, size = UpdatePolicy.MAX_BYTES, versionName = "v".repeat(32), notes = "n".repeat(1200))
        assertEquals(edges, UpdatePolicy.validate(edges, 15, 35))
        // The link must keep https, the exact host, the default port, no user info, query,
        // fragment or dot segment, and the LordsNotifier- file prefix; the digest must be
        // lowercase and exactly 64 characters.
        listOf(
            good.copy(url = apk.replace("https:", "http:")),
            good.copy(url = apk.replace("updates.example", "mirror.example")),
            good.copy(url = apk.replace("updates.example", "updates.example:8443")),
            good.copy(url = apk.replace("updates.example", "ana@updates.example")),
            good.copy(url = "$apk?v=2"),
            good.copy(url = "$apk#x"),
            good.copy(url = apk.replace("LordsNotifier-", "Otra-")),
            good.copy(url = apk.replace("/download/", "/download/../")),
            good.copy(versionCode = 15),
            good.copy(versionCode = Int.MAX_VALUE + 1L),
            good.copy(minSdk = 25),
            good.copy(minSdk = 36),
            good.copy(size = 0),
            good.copy(size = UpdatePolicy.MAX_BYTES + 1),
            good.copy(sha256 = "0F".repeat(32)),
            good.copy(sha256 = "0f".repeat(32) + "0"),
            good.copy(versionName = ""),
            good.copy(versionName = "v".repeat(33)),
            good.copy(notes = "n".repeat(1201)),
        ).forEach { bad -> assertThrows(bad.toString(), IllegalArgumentException::class.java) { UpdatePolicy.validate(bad, 15, 35) } }
    }

    @Test
    fun attemptIsActiveUpToTwentyMinutesAhead() {
        // Active means strictly after now and at most 1_200_000 ms (20 minutes) ahead, so both now
        // itself and one millisecond past the window are inactive.
        assertEquals(
            listOf(false, false, true, true, false),
            listOf(-1L, 0L, 1L, 1_200_000L, 1_200_001L).map { UpdatePolicy.attemptActive(now + it, now) }
        )
    }

    @Test
    fun downloadOnlyFromPortalOrDashboardsWithNoAccessUnderWay() {
        listOf("portal", "admin_dashboard", "dashboard", "dashboard?client_id=7").forEach {
            assertTrue(it, UpdatePolicy.downloadAllowed(it, false, 0, now))
        }
        // A route counts by its name before any query, so dashboardx is refused; a null route is
        // refused too.
        listOf(null, "splash", "login", "register", "importer?renew=1", "bot_config/1?name=x", "dashboardx").forEach {
            assertFalse(it, UpdatePolicy.downloadAllowed(it, false, 0, now))
        }
        assertFalse(UpdatePolicy.downloadAllowed("portal", true, 0, now))
        assertFalse(UpdatePolicy.downloadAllowed("portal", false, now + 60_000, now))
    }

    @Test
    fun coldStartOnlyFromTheLauncherWithNothingUnderWay() {
        // An attempt 1_200_001 ms ahead is past the active window and no longer blocks; one minute
        // ahead does.
        assertTrue(UpdatePolicy.coldStartAllowed(true, false, false, now + 1_200_001, now))
        assertFalse(UpdatePolicy.coldStartAllowed(false, false, false, 0, now))
        assertFalse(UpdatePolicy.coldStartAllowed(true, true, false, 0, now))
        assertFalse(UpdatePolicy.coldStartAllowed(true, false, true, 0, now))
        assertFalse(UpdatePolicy.coldStartAllowed(true, false, false, now + 60_000, now))
    }
}
