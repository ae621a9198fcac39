// Stand-in for the Android device that hosts the app: launches MainActivity under Robolectric with
// the cloud stand-in (CloudStub) on 127.0.0.1 and the app pointed at it through the cpuladder.base
// setting, then prints the text that the first screen shows. Run it with the README's start command;
// it is not part of the test run (its name matches none of Surefire's test patterns).
package com.wb.cpuladder.stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.wb.cpuladder.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule(order = 0) val cloud = object : ExternalResource() {
        override fun before() { System.setProperty("cpuladder.base", CloudStub().start().base) }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
    }
}
