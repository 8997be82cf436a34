/*
 * Tests AuthRepository against a TestPanel fake panel. Routes are stubbed with `panel.on`, and the
 * recorded requests and bodies are checked afterwards. The three tests cover how session answers
 * are classified, the login and MFA results along with the request bodies sent, and whether the
 * session cookie survives a failed logout. `cut()` drops the connection before any reply to stand
 * for a panel that cannot be reached.
 */
package com.obdetro.lordsnotifier

import com.obdetro.lordsnotifier.data.repository.AuthRepository
import com.obdetro.lordsnotifier.data.repository.LoginResult
import com.obdetro.lordsnotifier.data.repository.SessionState
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    /**
     * JUnit builds a new instance for each test, so this runs once per test.
     */
    private val panel = TestPanel.reset()
    private val auth = AuthRepository()
    /**
     * DISCONNECT_AT_START closes the socket before any response bytes are sent.
     */
    private fun cut() = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
    /**
     * Each call stubs the session route again. The cases below rely on the latest stub being the
     * one that answers.
     */
    private fun session(answer: MockResponse) = panel.on("GET", "api/admin/session") { answer }

    @Test
    fun sessionTellsNoSessionFromPanelDown() {
        // Cases in order: a 401 and `authenticated:false` both mean no session, even when a name
        // is present. The administrator flag yields "Administrador" even though the body has no
        // name. A 503 passes its error text through, a 500 is replaced by a generic message that
        // includes the status, and a dropped connection gives the no-connection text.
        listOf(
            panel.json(401, """{"error":"x"}""") to SessionState.None,
            panel.ok("""{"administrator":true,"authenticated":true,"id":1}""") to SessionState.Administrator("Administrador", 1),
            panel.ok("""{"authenticated":true,"name":"Ana","id":7}""") to SessionState.Client("Ana", 7),
            panel.ok("""{"authenticated":false,"name":"Ana"}""") to SessionState.None,
            panel.json(503, """{"error":"Panel en mantenimiento"}""") to SessionState.Unreachable("Panel en mantenimiento"),
            panel.json(500, """{"error":"Traceback (most recent call last)"}""") to
                SessionState.Unreachable("El panel no pudo completar la acción (500). Inténtalo más tarde."),
            cut() to SessionState.Unreachable("Sin conexión con el panel."),
        ).forEach { (answer, expected) ->
            session(answer)
            // Each case uses its own `runBlocking`, because this test function is not itself a
            // coroutine.
            assertEquals(expected, runBlocking { auth.session() })
        }
    }

    @Test
    fun loginAndCodeResults() = runBlocking {
        panel.on("POST", "api/service/login") { panel.ok("""{"mfa_required":true,"challenge":"reto"}""") }
        // The identifier " ana " is sent trimmed, and `language` is "es". With no csrf in the
        // reply, NeedsMfa carries an empty string.
        assertEquals(LoginResult.NeedsMfa("reto", ""), auth.login(" ana ", "clave"))
        assertEquals("""{"identifier":"ana","password":"clave","language":"es"}""", panel.bodyOf(panel.requests.last()).toString())

        // A login the session does not confirm is an error; a blank session name falls back to the login's.
        panel.on("POST", "api/service/login") { panel.ok("""{"name":"Jefa"}""") }
        session(panel.json(401, "{}"))
        // A login the session route answers with 401 becomes an error, while a 503 from that route
        // passes its own message through.
        assertEquals(LoginResult.Error("El panel no confirmó la sesión. Inténtalo de nuevo."), auth.login("jefa", "clave"))
        session(panel.json(503, """{"error":"Panel en mantenimiento"}"""))
        assertEquals(LoginResult.Error("Panel en mantenimiento"), auth.login("jefa", "clave"))
        session(panel.ok("""{"administrator":true,"name":""}"""))
        // A blank session name falls back to the login reply's "Jefa", and the administrator flag
        // sets `isAdmin`.
        assertEquals(LoginResult.Ok("Jefa", isAdmin = true), auth.login("jefa", "clave"))
        session(panel.ok("""{"authenticated":true,"name":""}"""))
        assertEquals(LoginResult.Ok("Jefa", isAdmin = false), auth.login("jefa", "clave"))

        panel.on("POST", "api/service/login") { cut() }
        // A dropped connection on login gives a longer message than the session check does.
        assertEquals(LoginResult.Error("Sin conexión con el panel. Revisa tu internet e inténtalo de nuevo."), auth.login("ana", "clave"))

        panel.on("POST", "api/service/login/mfa") { panel.json(401, """{"error":"Código incorrecto"}""") }
        // The code " AB12CD " goes out trimmed, with `recovery` false, and a 401 error text is
        // returned as is.
        assertEquals(LoginResult.Error("Código incorrecto"), auth.verifyMfa("reto", "csrf", " AB12CD "))
        val sent = panel.bodyOf(panel.calls("POST", "api/service/login/mfa").single()).toString()
        assertEquals("""{"challenge":"reto","csrf":"csrf","code":"AB12CD","recovery":false}""", sent)
    }

    @Test
    fun logoutForgetsTheSessionEvenWhenThePanelFails() = runBlocking {
        // The login reply sets a cookie that the repository must send on later calls.
        panel.on("POST", "api/service/login") { panel.ok("{}").addHeader("Set-Cookie", "sid=ana; Path=/") }
        session(panel.ok("""{"authenticated":true,"name":"Ana"}"""))
        auth.login("ana", "clave")
        // The session call right after login carries the cookie from the login reply.
        assertEquals("sid=ana", panel.calls("GET", "api/admin/session").last().getHeader("Cookie"))
        panel.on("POST", "api/service/logout") { cut() }
        // Logout hits a dropped connection, yet the next session call must go out with no cookie.
        auth.logout()
        auth.session()
        assertNull(panel.calls("GET", "api/admin/session").last().getHeader("Cookie"))
    }
}
