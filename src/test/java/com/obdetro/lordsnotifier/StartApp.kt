/*
 * Launches MainActivity under Robolectric and prints every non-blank text in its semantics tree.
 * When a user property is given, it types that user and a password into the first two editable
 * fields, presses the sign-in button and prints the screen it reaches.
 */
package com.obdetro.lordsnotifier

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Start runner (not a test of the suite): opens MainActivity and prints every text on screen.
 * With -Dlordsnotifier.start.user=… -Dlordsnotifier.start.password=… it then signs in through the
 * login screen and prints the screen it reaches.
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dlordsnotifier.panel.url=http://127.0.0.1:8765/
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = mainActivityRule()

    /**
     * Thirty rounds each advance the Robolectric looper and the Compose clock by 100 ms and sleep
     * 100 ms, about 3 s in all, so network replies and animations can land.
     */
    private fun settle() {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
        }
        rule.waitForIdle()
    }

    private fun printScreen() {
        val texts = mutableListOf<String>()
        // Walks the unmerged tree, so each field's edited text and each label are collected as
        // separate entries.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::collect)
        }
        collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== Pantalla ==")
        texts.filter { it.isNotBlank() }.forEach(::println)
    }

    @Test
    fun start() {
        settle()
        printScreen()
        // Without the user property, the run ends after printing the first screen.
        val user = System.getProperty("lordsnotifier.start.user") ?: return
        val fields = rule.onAllNodes(hasSetTextAction())
        // Relies on the first two editable fields being the identifier and then the password.
        fields[0].performTextInput(user)
        fields[1].performTextInput(System.getProperty("lordsnotifier.start.password").orEmpty())
        rule.onNodeWithText("Entrar").performClick()
        settle()
        // Settling twice allows about 6 s for the sign-in and for loading the next screen.
        settle()
        printScreen()
    }
}
