package com.elmeza.feature.home

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.elmeza.app.AppGraph
import com.elmeza.app.NavStack
import com.elmeza.app.Phone
import com.elmeza.core.github.GitHub
import com.elmeza.core.model.DayKey
import com.elmeza.core.model.Project
import com.elmeza.core.model.ProjectKind
import com.elmeza.core.model.RepoRef
import java.lang.reflect.Proxy
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: the discover paging touches Android classes, which must not load outside the sandbox.
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = Phone.withBareActivity(compose)

    private fun p(repo: String, kind: ProjectKind = ProjectKind.MOBILE) = Project(repo, kind, repo)
    private fun repos(list: List<Project>) = list.map { it.repo }

    @Test
    fun rankingByGrowthThenStars() {
        val catalog = listOf(p("a"), p("b"), p("c"), p("d"), p("e")) + (1..30).map { p("x$it") }
        val stars = mapOf("a" to 100, "b" to 50, "c" to 500, "d" to 10, "e" to 70)
        // b +30, a +10; c unchanged, e lost stars, d has no earlier count: those three only top up.
        val previous = mapOf("a" to 90, "b" to 20, "c" to 500, "e" to 80)
        val ranked = rankedByGrowth(catalog, stars, previous)
        assertEquals(listOf("b", "a", "c", "e", "d", "x1"), repos(ranked.take(6)))
        assertEquals(20, ranked.size)
    }

    @Test
    fun noStarsYetInterleavesKinds() {
        val catalog = listOf(p("m1"), p("m2"), p("w1", ProjectKind.WEB), p("d1", ProjectKind.DESKTOP), p("w2", ProjectKind.WEB))
        assertEquals(listOf("m1", "w1", "d1", "m2", "w2"), repos(rankedByGrowth(catalog, emptyMap(), emptyMap())))
    }

    /** A GitHub whose discover answers the given pages in turn, then nothing. */
    private fun hub(vararg pages: List<Project>): GitHub {
        val left = ArrayDeque(pages.toList())
        return Proxy.newProxyInstance(GitHub::class.java.classLoader, arrayOf(GitHub::class.java)) { _, m, _ ->
            check(m.name == "discover") { m.name }
            left.removeFirstOrNull() ?: emptyList<Project>()
        } as GitHub
    }

    @Test
    fun discoverPagesNeverRepeatARepo() = runTest {
        val catalog = (1..50).map { p("o/r$it") }
        val loading = mutableStateOf(false)
        val shown = mutableStateOf<List<Project>>(emptyList())
        // GitHub gives one page with a repeat inside it; after that the catalog's daily pages.
        val github = hub(listOf(p("g/1"), p("g/2"), p("g/1")))
        val sizes = (1..6).map {
            loadMoreDiscover(this, loading, github, catalog, shown)
            // A second call while a page is loading starts nothing.
            loadMoreDiscover(this, loading, github, catalog, shown)
            testScheduler.advanceUntilIdle()
            assertEquals(repos(shown.value).distinct(), repos(shown.value))
            shown.value.size
        }
        assertFalse(loading.value)
        // Pages of 20 from the catalog; once every repo came, later pages only repeat and add nothing.
        assertEquals(listOf(2, 22, 42, 52, 52, 52), sizes)
        assertEquals(listOf("g/1", "g/2"), repos(shown.value.take(2)))
        assertEquals(catalog.toSet(), shown.value.drop(2).toSet())
    }

    /** The first save of a new day brings yesterday's counts after today's stars showed: the list still opens at 01, tabs shown. */
    @Test
    fun growthArrivingAfterTheStarsOpensAtTheTop() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Yesterday's complete snapshot; today's first save moves it to previous.
        app.getSharedPreferences("nextdays.stars", 0).edit()
            .putString("stars_current", """{"a":100,"b":50,"c":40}""").putLong("day", DayKey.today() - 1).commit()
        val catalog = listOf(p("a"), p("b"), p("c")) + (1..30).map { p("o/x$it") }
        val fallback = CompletableDeferred<Int?>()
        val github = object : GitHub by hub() {
            override suspend fun starsFor(repos: List<String>) = mapOf("a" to 101, "b" to 90, "c" to 70)
            override suspend fun stars(repo: RepoRef) = fallback.await()
        }
        val graph = AppGraph(app)
        // A clock the test moves, short of the fallback's timeout.
        compose.mainClock.autoAdvance = false
        compose.setContent { HomeRoute(NavStack(), catalog, graph.installer, github, graph.starCache) }
        fun firstRow() = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))
            .fetchSemanticsNodes().first().config[SemanticsProperties.Text].map { it.text }
        compose.mainClock.advanceTimeBy(1000)
        // Today's stars alone: the most starred first.
        assertEquals(listOf("01", "a"), firstRow().let { listOf(it[0], it[2]) })
        // The HTML fallback ends; b grew most (+40), then c (+30), a (+1).
        fallback.complete(null)
        compose.mainClock.advanceTimeBy(1000)
        assertEquals(listOf("01", "b"), firstRow().let { listOf(it[0], it[2]) })
        compose.onNodeWithText("今日排行").assertExists()
    }
}
