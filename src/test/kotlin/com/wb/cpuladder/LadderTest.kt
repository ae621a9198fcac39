/*
 * Drives the CPU ladder screen of MainActivity on the bundled data. Covered are the production,
 * game and ARM tabs with their platform chips, search with its match list and detail card, and
 * pairing a GPU with the searched chip. Each test gets a freshly launched activity from the
 * compose rule, after env at order 0 has run. Expected texts are the exact labels the screens
 * build from the bundled scores and counts.
 */
package com.wb.cpuladder

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The CPU ladder through MainActivity on the bundled data. */
@RunWith(AndroidJUnit4::class)
class LadderTest {
    @get:Rule(order = 0) val env = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun text(s: String) = rule.onNodeWithText(s)
    /**
     * The search box is taken as the first node that accepts text input, which on the start screen
     * is the CPU search field.
     */
    private val search get() = rule.onAllNodes(hasSetTextAction())[0]

    @Test fun startsOnTheLadderWithItsData() {
        // The production ladder is the start screen and lists all 12 bundled CPUs.
        text("生产力天梯榜 · 12 款").assertExists()
        text("数据 2026.12 · 2026-12-01 更新").assertExists()
        text("Ryzen 9 9950X3D").assertExists()
        // Its score is the highest of the 12, so it heads the production ladder.
        text("24000").assertExists()                       // Xeon Gold 6338 tops production
    }

    @Test fun browsesSectionsTracksAndPlatforms() {
        text("游戏").performClick()
        text("游戏天梯榜 · 12 款").assertExists()
        text("3600").assertExists()                        // 9800X3D's game score
        // Platform chips show how many CPUs they hold, and choosing the one-CPU platform narrows
        // the game ladder to 1.
        text("Xeon 1").performClick()
        text("游戏天梯榜 · 1 款").assertExists()
        text("Ryzen 9 9950X3D").assertDoesNotExist()
        text("ARM").performClick()
        text("ARM 天梯榜 · 11 款").assertExists()           // every ARM chip, phones included
        text("Snapdragon 8 Elite").assertExists()
        text("Core i5-12400").assertDoesNotExist()
        // The phone chip narrows the ARM ladder from 11 to its 8 phone chips.
        text("手机 8").performClick()
        text("ARM 天梯榜 · 8 款").assertExists()
        text("显卡").performClick()
        text("显卡天梯榜 · 16 款").assertExists()
    }

    @Test fun searchShowsTheBestMatchNeighboursCounterpartAndOthers() {
        search.performTextInput("i5")
        text("Core i5-13400").assertExists()               // the shorter exact-prefix name wins ties on mt
        text("相近匹配 · 1").assertExists()
        text("Core i5-12400").performClick()               // a row puts its name in the query
        text("单核 2400 · 多核 9800 · 6/12 核/线程 · 2022 年").assertExists()
        // The detail card names the next chip below, with its multi-core score.
        text("↓ Ryzen 5 5600X · 8500").assertExists()
        text("Snapdragon 8 Gen 3").performClick()          // the x86 -> ARM counterpart
        text("单核 2200 · 多核 7000 · 8/8 核/线程 · 2023 年").assertExists()
        // A query that matches nothing shows the empty-result hint with the query quoted.
        search.performTextReplacement("zzzz")
        text("没有找到「zzzz」，换个型号关键字试试").assertExists()
        search.performTextClearance()
        // Clearing the query returns to the full production ladder.
        text("生产力天梯榜 · 12 款").assertExists()
    }

    @Test fun pairsAGpuWithTheSearchedChip() {
        search.performTextInput("12400")
        text("选择显卡").performClick()
        text("消费级 8").performClick()
        text("NVIDIA 4").performClick()
        text("消费级 4").performClick()                     // a second tap clears the kind
        // The vendor selection survives clearing the kind, and its count goes back to all 7 GPUs
        // of that vendor.
        text("NVIDIA 7").assertExists()
        text("搜显卡，如 4060 / 7900XTX").performTextInput("4060")
        text("GeForce RTX 4060").performClick()
        text("Core i5-12400 + GeForce RTX 4060").assertExists()
        // The pairing card shows the balance rating and match score for this CPU and GPU.
        text("完美均衡 · 匹配分 98").assertExists()
        text("1080p：表现良好，CPU 基本不拖后腿").assertExists()
        text("清除").performClick()
        // Clear removes the pairing card again.
        text("Core i5-12400 + GeForce RTX 4060").assertDoesNotExist()
    }
}
