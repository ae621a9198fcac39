package com.wb.cpuladder

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LadderTest {
    @get:Rule(order = 0) val env = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheLadder() {
        rule.onNodeWithText("生产力天梯榜", substring = true).assertExists()
        rule.onNodeWithText("Ryzen 9 9950X3D").assertExists()
    }
}
