/*
 * Checks AdminRepository and AdminPreferences rules directly, without the UI: which client pages
 * are accepted, how the page request is cleaned, and how a provision request is built and its
 * reply checked field by field. The fake server sees every request, so tests can assert both what
 * was sent and that a bad input sent nothing.
 */
package com.obdetro.lordsnotifier.ui.admin

import com.obdetro.lordsnotifier.TestPanel
import com.obdetro.lordsnotifier.data.api.NetworkClient
import com.obdetro.lordsnotifier.data.local.AppPreferences
import com.obdetro.lordsnotifier.data.repository.AdminRepository
import com.obdetro.lordsnotifier.data.repository.Op
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the admin screen rests on: page validation, provision request and reply checks, request ids. */
@RunWith(RobolectricTestRunner::class)
class AdminRulesTest {
    private val panel = TestPanel.reset()
    private val repo = AdminRepository()
    /**
     * 32 lowercase hex characters; the rejected ids below are uppercase, dashed or one character
     * longer.
     */
    private val rid = "0123456789abcdef0123456789abcdef"

    private fun obj(s: String) = NetworkClient.json.parseToJsonElement(s).jsonObject
    private fun page(rows: String, total: Int, offset: Int = 0, size: Int = 20) =
        repo.clientPage(obj("""{"clients":[$rows],"total":$total,"offset":$offset,"page_size":$size}"""))
    /**
     * n rows with ids from `from` upward, each named C plus its id.
     */
    private fun rows(n: Int, from: Int = 1) = (from until from + n).joinToString(",") { """{"id":$it,"name":"C$it"}""" }

    @Test
    fun clientPageAcceptsOnlyConsistentPages() {
        // A missing name falls back to Cliente #id and a missing managed_accounts to 0.
        val ok = page("""{"id":9,"email":"a@b.pe","managed_accounts":2},{"id":3,"name":"Ana"}""", 2)!!
        assertEquals(listOf("Cliente #9", "Ana"), ok.clients.map { it.name })
        assertEquals(listOf(2, 0), ok.clients.map { it.managedAccounts })
        // Offset 40 of 45 takes exactly the 5 remaining rows; an empty page is valid when total is
        // 0 or offset equals total.
        assertNotNull(page(rows(5, 41), total = 45, offset = 40))
        assertNotNull(page("", total = 0))
        assertNotNull(page("", total = 45, offset = 45))
        assertNull(page(rows(6, 41), total = 45, offset = 40))      // more rows than remain
        assertNull(page(rows(3), total = 45, size = 2))             // more rows than page_size
        assertNull(page("", total = 45, offset = 20))               // empty while rows remain
        // Rows must be objects with a positive id; total and offset must not be negative,
        // page_size must be positive and the clients array is required.
        assertNull(page("""{"id":0,"name":"x"}""", 1))
        assertNull(page("""{"name":"x"}""", 1))
        assertNull(page("7", 1))
        assertNull(page("", total = -1))
        assertNull(page("", total = 0, offset = -1))
        assertNull(page("", total = 0, size = 0))
        assertNull(repo.clientPage(obj("""{"total":0,"offset":0,"page_size":20}""")))
    }

    @Test
    fun getClientPageSendsCleanQueryAndRejectsBadPages() = runBlocking {
        // Three rows against a total of 2, so the page is rejected after the request has gone out.
        panel.on("GET", "api/service/clients") { panel.ok("""{"clients":[${rows(3)}],"total":2,"offset":0,"page_size":20}""") }
        // The request still carries the trimmed search without the zero-width space, offset 0 for
        // -5, the order, and fresh=1.
        val r = repo.getClientPage(" ana\u200B@x.pe ", offset = -5, order = "name")
        assertTrue(r is Op.Fail)
        val url = panel.requests.single().requestUrl!!
        assertEquals("ana@x.pe", url.queryParameter("search"))
        assertEquals("0", url.queryParameter("offset"))
        assertEquals("name", url.queryParameter("order"))
        assertEquals("1", url.queryParameter("fresh"))
    }

    @Test
    fun provisionChecksRequestIdAndEveryReplyEcho() = runBlocking {
        var reply = ""
        panel.on("POST", "api/admin/provision") { panel.ok(reply) }
        fun echo(vararg over: Pair<String, String>) = mapOf("ok" to "true", "igg_id" to "\"123456\"", "client_id" to "7",
            "request_id" to "\"$rid\"", "applied" to "false").plus(over)
            .entries.joinToString(",", "{", "}") { (k, v) -> "\"$k\":$v" }
        suspend fun send(preview: Boolean = true, months: Int? = 3, permanent: Boolean = false) =
            repo.provision(" 123456 ", 7, months, rid, permanent, preview)

        // Malformed request ids fail before anything is sent.
        for (bad in listOf(rid.uppercase(), "0123-4567", rid + "0")) {
            assertTrue(repo.provision("123456", 7, 1, bad) is Op.Fail)
        }
        assertTrue(panel.requests.isEmpty())

        // No client_name in the reply, so the result names the client Cliente #7.
        reply = echo("days" to "92", "date_to" to "\"2026-10-05\"", "current_expiration_date" to "\"2026-07-05\"")
        val preview = (send() as Op.Ok).value
        assertEquals(listOf(92, "2026-10-05", "2026-07-05", false, "Cliente #7"),
            listOf(preview.days, preview.dateTo, preview.currentExpirationDate, preview.applied, preview.clientName))
        val sent = panel.bodyOf(panel.requests.last())
        // The IGG ID goes out trimmed; a preview sends no expected expiration date.
        assertEquals("123456", sent["igg_id"]!!.jsonPrimitive.content)
        assertEquals("3", sent["months"]!!.jsonPrimitive.content)
        assertFalse("expected_expiration_date" in sent)

        // Each case changes one echoed field; a mismatch with the request, ok false or applied
        // null fails the call.
        for (wrong in listOf("ok" to "false", "igg_id" to "\"654321\"", "client_id" to "8",
            "request_id" to "\"${rid.reversed()}\"", "applied" to "null")) {
            reply = echo(wrong)
            assertTrue("$wrong", send() is Op.Fail)
        }
        reply = echo()
        // A commit sends expected_expiration_date as JSON null when none is known.
        assertTrue(send(preview = false) is Op.Fail)               // a commit must report applied=true
        val commit = panel.bodyOf(panel.requests.last())
        assertEquals(JsonNull, commit["expected_expiration_date"])

        reply = echo("applied" to "true")
        assertTrue((send(preview = false, permanent = true) as Op.Ok).value.applied)
        // A permanent grant sends permanent true and no months.
        val permanent = panel.bodyOf(panel.requests.last())
        assertFalse("months" in permanent)
        assertEquals("true", permanent["permanent"]!!.jsonPrimitive.content)
    }

    @Test
    fun provisionRequestIdIsReusedPerFingerprintUntilDiscarded() {
        AppPreferences.init(RuntimeEnvironment.getApplication())
        val first = AppPreferences.provisionRequest("1|7|123456|3")
        // Each fingerprint keeps one 32-hex id until newProvision discards it; another fingerprint
        // gets another id.
        assertTrue(first.matches(Regex("[a-f0-9]{32}")))
        assertEquals(first, AppPreferences.provisionRequest("1|7|123456|3"))
        assertNotEquals(first, AppPreferences.provisionRequest("1|7|123456|permanent"))
        AppPreferences.newProvision("1|7|123456|3")
        assertNotEquals(first, AppPreferences.provisionRequest("1|7|123456|3"))
    }
}
