package com.obdetro.lordsnotifier

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.ExperimentalTestApi
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Start runner (not a test of the suite): opens MainActivity and prints every text on screen.
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dlordsnotifier.panel.url=http://127.0.0.1:8765/
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)

    @Test
    fun start() {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
        }
        rule.waitForIdle()
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::collect)
        }
        collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== Pantalla ==")
        texts.forEach(::println)
    }
}
