package com.elmeza.app

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.elmeza.app.Phone.screen
import com.elmeza.app.Phone.tap
import com.elmeza.app.Phone.type
import com.elmeza.app.Phone.wait
import com.elmeza.app.Phone.waitFor
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Jobs 1-5, 12 and 13 as a user does them, through MainActivity against the GitHub stand-in: start,
 * the Home list, Discover, the menu, search, add repo and a restart.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    // A standard test dispatcher runs the app's coroutines on the main thread, as on a phone (the
    // default unconfined one resumes them on OkHttp's threads, racing the UI).
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    private var app: ActivityScenario<MainActivity>? = null

    private fun start(): ActivityScenario<MainActivity> {
        Phone.prepare()
        return ActivityScenario.launch(MainActivity::class.java).also { app = it }
    }

    @After fun close() { app?.close() }

    private fun ActivityScenario<MainActivity>.back() {
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.wait(0.2)
    }

    private fun ActivityScenario<MainActivity>.finishing(): Boolean {
        var finishing = true
        runCatching { onActivity { finishing = it.isFinishing } }
        return finishing
    }

    /** Waits until [text] shows; fails with what shows instead. */
    private fun see(text: String) = assertTrue("no \"$text\" in ${compose.screen()}", compose.waitFor(text))

    /** The Home list's rows, top to bottom, each as its texts. */
    private fun rows() = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))
        .fetchSemanticsNodes().map { row -> row.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun start_introEndsOnHome_backLeavesTheApp() {
        val app = start()
        assertFalse("今日排行" in compose.screen())
        see("今日排行")
        assertTrue(compose.screen().containsAll(listOf("精选", "发现", "搜索 GitHub 仓库")))
        app.onActivity {
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        assertFalse(app.finishing())
        app.back()
        assertTrue(app.finishing())
    }

    @Test
    fun list_rankedByStandInStars_curatedWholeCatalog_kindFilterNarrows() {
        start()
        // 今日排行 without yesterday's counts: the stand-in's stars, most first.
        see("100480")
        assertEquals(listOf("Excalidraw", "RustDesk", "LocalSend"), rows().take(3).map { it[2] })
        compose.tap("精选")
        assertTrue(compose.screen().containsAll(listOf("60", "RustDesk", "v2rayNG")))
        compose.tap("今日排行")
        compose.tap("全部")
        compose.onAllNodesWithText("手机").onLast().performClick() // the menu's item, not a row's kind
        compose.wait(0.5)
        assertEquals("RustDesk", rows().first()[2])
        assertEquals(setOf("手机"), rows().map { it.last() }.toSet())
        compose.tap("精选")
        assertFalse("60" in compose.screen())
    }

    @Test
    @Config(qualifiers = "w411dp-h10000dp")
    fun discover_pagesWithoutRepeats() {
        start()
        see("发现")
        compose.tap("发现")
        // A screen tall enough for more than the whole catalog: every page loaded shows at once.
        repeat(100) { if (rows().size < 60) compose.wait(0.2) }
        val shown = rows()
        assertTrue(shown.size >= 40)
        assertEquals(shown.size, shown.distinct().size)
    }

    @Test
    fun menu_everyDrawerEntryReachesItsScreen() {
        val app = start()
        see("今日排行")
        for (entry in listOf("添加仓库", "可更新", "下载管理", "队列", "设置")) {
            compose.tap("菜单")
            compose.tap(entry)
            val screen = compose.screen()
            assertTrue("$entry: $screen", entry in screen && "←" in screen && "今日排行" !in screen)
            app.back()
            assertTrue("今日排行" in compose.screen())
        }
        compose.tap("菜单")
        app.back()
        assertFalse("设置" in compose.screen() || app.finishing())
    }

    @Test
    fun search_listsTheStandInsMatch_andOpensDetail() {
        start()
        see("搜索 GitHub 仓库")
        compose.tap("搜索 GitHub 仓库")
        compose.type("localsend")
        see("localsend/localsend")
        compose.tap("localsend/localsend")
        see("复制")
    }

    @Test
    fun addRepo_landsInCatalog_andSurvivesARestartWithTheSettings() {
        var app = start()
        see("今日排行")
        compose.tap("菜单")
        compose.tap("设置")
        compose.tap("GitHub Token（可留空）")
        compose.type("ghp_standin_valid_token_0001")
        app.back()
        compose.tap("菜单")
        compose.tap("添加仓库")
        compose.type("not a repo")
        compose.tap("添加")
        assertTrue("看起来不是 owner/repo，检查一下" in compose.screen())
        compose.type("https://github.com/zed-industries/zed")
        compose.tap("添加")
        // Its Detail, the kind taken from the latest release (.dmg, .tar.gz: 电脑).
        see("复制")
        assertTrue(compose.screen().containsAll(listOf("zed-industries/zed", "电脑")))
        app.back()
        compose.tap("精选")
        assertTrue("61" in compose.screen())
        // Restart: a new activity (and app graph) on the same app data.
        app.close()
        app = ActivityScenario.launch(MainActivity::class.java).also { this.app = it }
        see("今日排行")
        compose.tap("精选")
        assertTrue("61" in compose.screen())
        compose.tap("菜单")
        compose.tap("设置")
        assertTrue("[ghp_standin_valid_token_0001]" in compose.screen())
    }
}
