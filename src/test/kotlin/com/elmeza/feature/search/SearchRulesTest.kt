/*
 * Checks that SearchRoute shows the results of the latest query even when an earlier query answers
 * later. A GitHub whose search for "old" waits on a deferred is set up, both queries are typed,
 * and the list is read before and after the old search is released.
 */
package com.elmeza.feature.search

import androidx.compose.ui.test.junit4.createComposeRule
import com.elmeza.app.NavStack
import com.elmeza.app.Phone
import com.elmeza.app.Phone.screen
import com.elmeza.app.Phone.type
import com.elmeza.core.github.GitHub
import com.elmeza.core.github.SearchPage
import com.elmeza.core.model.Project
import com.elmeza.core.model.ProjectKind
import java.lang.reflect.Proxy
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchRulesTest {
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = Phone.withBareActivity(compose)

    /** An earlier search that answers after a later one does not replace the later results. */
    @Test
    fun aSlowerEarlierSearchDoesNotReplaceTheLaterOne() {
        val slow = CompletableDeferred<Unit>()
        // A proxy failing on every method, so that only the overridden search can be called.
        val none = Proxy.newProxyInstance(GitHub::class.java.classLoader, arrayOf(GitHub::class.java)) { _, m, _ -> error(m.name) } as GitHub
        val github = object : GitHub by none {
            override suspend fun search(query: String, page: Int): SearchPage {
                // The "old" search stays suspended until the test completes the gate.
                if (query == "old") slow.await()
                return SearchPage(1, listOf(Project("o/$query", ProjectKind.WEB, query)))
            }
        }
        compose.setContent { SearchRoute(NavStack(), github) }
        compose.type("old")
        compose.type("new")
        fun repos() = compose.screen().filter { it.startsWith("o/") }
        // The later search's result is shown while the earlier one is still pending.
        assertEquals(listOf("o/new"), repos())
        slow.complete(Unit)
        // After the old search answers, the screen must still show only the later result.
        compose.waitForIdle()
        assertEquals(listOf("o/new"), repos())
    }
}
