/*
 * Run as a test, it starts BookingStubServer and passes its URL through the booking.baseUrl
 * property, then opens MainActivity. It waits up to ten seconds for "Nos services" and prints
 * every text on the screen, one per line. hasText with an empty substring matches every node that
 * has text. The unmerged tree keeps each Text node apart, and a node holding several texts prints
 * each of them.
 */
package com.teldatec.elitebarbershop

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.BookingStubServer

/** The start command: the stub server, then MainActivity on it; prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Nos services").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.forEach { println(it) }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            System.setProperty("booking.baseUrl", BookingStubServer.start())
        }
    }
}
