package com.elmeza.core.designsystem

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TopBarTest {
    private val compose = createComposeRule()

    // The app manifest does not declare the bare ComponentActivity the compose rule starts.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /** The back arrow stands only when onBack is given, and a tap on it calls onBack. */
    @Test
    fun backArrowOnlyWithOnBack() {
        var withBack by mutableStateOf(false)
        var backs = 0
        compose.setContent { TopBar(onBack = if (withBack) ({ backs++ }) else null) }
        compose.onNodeWithText("←").assertDoesNotExist()
        withBack = true
        compose.onNodeWithText("←").performClick()
        assertEquals(1, backs)
    }
}
