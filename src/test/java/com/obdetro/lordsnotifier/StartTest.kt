package com.obdetro.lordsnotifier

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val panel = TestPanel.reset().apply {
        on("GET", "api/admin/session") { json(401, """{"error":"sin sesión"}""") }
    }

    @get:Rule
    val rule = mainActivityRule()

    @Test
    fun startWithoutSessionShowsLogin() {
        rule.waitUntilAtLeastOneExists(hasText("¿No tienes cuenta? Regístrate"), 10_000)
        rule.onNodeWithText("Entrar").assertExists()
    }
}
