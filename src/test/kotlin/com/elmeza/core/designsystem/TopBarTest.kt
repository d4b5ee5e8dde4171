/*
 * Composes TopBar inside the bare activity that Phone.withBareActivity registers, with onBack
 * switched on and off through Compose state.
 */
package com.elmeza.core.designsystem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elmeza.app.Phone
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopBarTest {
    private val compose = createComposeRule()

    /**
     * The compose rule sits inside the chain, so the ComponentActivity is registered with the
     * package manager before the rule launches it.
     */
    @get:Rule val rules: RuleChain = Phone.withBareActivity(compose)

    /** The back arrow stands only when onBack is given, and a tap on it calls onBack. */
    @Test
    fun backArrowOnlyWithOnBack() {
        var withBack by mutableStateOf(false)
        var backs = 0
        compose.setContent { TopBar(onBack = if (withBack) ({ backs++ }) else null) }
        compose.onNodeWithText("←").assertDoesNotExist()
        // Changing the state recomposes TopBar with a handler, and the finder waits for idle, so
        // the arrow exists by the time it is clicked.
        withBack = true
        compose.onNodeWithText("←").performClick()
        assertEquals(1, backs)
    }
}
