/*
 * Drives the GPU ladder in MainActivity on the bundled data, then checks the helpers behind its
 * filters. Those helpers are the kind and vendor lists with their counts, vendor-name
 * normalisation, the chip click handlers and the VRAM label. The rule tests build small databases
 * with TestData.db and gpu, so every count can be traced to the listed GPUs.
 */
package com.wb.cpuladder

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.wb.cpuladder.TestData.db
import com.wb.cpuladder.TestData.gpu
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The GPU ladder through MainActivity, then its filter rules. */
@RunWith(AndroidJUnit4::class)
class GpuLadderTest {
    @get:Rule(order = 0) val env = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun text(s: String) = rule.onNodeWithText(s)

    @Test fun filtersByKindAndVendorAndOpensAGpu() {
        text("显卡").performClick()
        // 16 is every bundled GPU. Filter chips carry their counts, and choosing the consumer kind
        // and then the 2-GPU vendor narrows the title to 2.
        text("显卡天梯榜 · 16 款").assertExists()
        text("消费级 8").performClick()
        text("AMD 2").performClick()
        text("显卡天梯榜 · 2 款").assertExists()
        val rows = rule.onAllNodes(hasText("Radeon", substring = true)).fetchSemanticsNodes()
        assertEquals(2, rows.size)
        text("Radeon RX 7900 XTX").assertExists()
        text("Radeon RX 6600").performClick()
        text("性能指数 33.0 · 显存 8 GB · 2021 年").assertExists()
        text("关闭").performClick()
        text("性能指数 33.0 · 显存 8 GB · 2021 年").assertDoesNotExist()
        text("Radeon RX 6600").performClick()
        text("搜同型号「6600」").performClick()              // a query from the card clears both filters
        // The query matches one GPU, and the vendor chip is back to its full count of 7 because
        // the filters were cleared.
        text("显卡天梯榜 · 1 款").assertExists()
        text("NVIDIA 7").assertExists()
    }

    @Test fun countsKindsAndVendorsLeavingUnknownVendorsOut() {
        val d = db(gpus = listOf(gpu("a", "Nvidia"), gpu("b", "AMD", kind = "核显"), gpu("c", "Moore Threads"), gpu("d", "intel")))
        // Three of the four GPUs count as consumer-grade, so that is the kind gpu gives when none
        // is passed.
        assertEquals(listOf("消费级", "核显"), d.getGpuKinds())
        // Vendor spellings are unified, and gpu c's vendor, not being a recognised one, is left
        // out of this list.
        assertEquals(listOf("NVIDIA", "AMD", "Intel"), d.getGpuVendors())
        assertEquals(4, d.gpuCount())
        assertEquals(3, d.gpuCount(kind = "消费级"))
        assertEquals(1, d.gpuCount("消费级", "NVIDIA"))
        // An exact vendor filter still counts gpu c, although getGpuVendors omits its vendor.
        assertEquals(1, d.gpuCount(vendor = "Moore Threads"))
        // Case variants map to one spelling, and an unrecognised vendor passes through unchanged.
        assertEquals(listOf("NVIDIA", "AMD", "Intel", "Matrox", "3dfx", "Apple", "Moore Threads"),
            listOf("nVidia", "AMD", "INTEL", "matrox", "3DFX", "Apple", "Moore Threads").map { gpuVendorOf(gpu("x", it)) })
    }

    @Test fun chipTogglesClearOnASecondTap() {
        var sent = "?"
        // Each handler builds a click lambda that is invoked at once. Tapping the value already
        // selected sends "" to clear it; otherwise the tapped value is sent.
        GpuBrowseKindClick({ sent = it }, "核显", "核显")()
        assertEquals("", sent)
        GpuBrowseKindClick({ sent = it }, "", "核显")()
        assertEquals("核显", sent)
        GpuBrowseVendorClick({ sent = it }, "AMD", "AMD")()
        assertEquals("", sent)
        GpuSectionKindChipClick({ sent = it }, "矿卡", "上古")()
        assertEquals("上古", sent)
        GpuSectionVendorChipClick({ sent = it }, "Intel", "Intel")()
        assertEquals("", sent)
    }

    @Test fun vramTextCoversIntegratedMegabytesWholeAndFractionalSizes() {
        // Zero VRAM reads as integrated and under 1 GB as megabytes (0.5 gives 512 MB). Whole
        // sizes drop the decimals and other sizes keep one.
        assertEquals(listOf("核显", "512 MB", "8 GB", "1.5 GB"),
            listOf(0.0, 0.5, 8.0, 1.5).map { gpu("g", vram = it).vramText })
    }
}
