/*
 * Drives three drawer screens of the real MainActivity against the local server that Phone.prepare
 * starts. Each test taps by visible text and checks both the screen and the stores behind it. Any
 * data a test needs goes into the stores before it calls open.
 */
package com.elmeza.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elmeza.app.Phone.screen
import com.elmeza.app.Phone.tap
import com.elmeza.app.Phone.type
import com.elmeza.app.Phone.wait
import com.elmeza.app.Phone.waitFor
import com.elmeza.core.model.InstalledApp
import com.elmeza.core.network.DownloadSources
import com.elmeza.core.storage.DownloadHistory
import com.elmeza.core.storage.DownloadRecord
import com.elmeza.core.storage.InstallRegistry
import com.elmeza.core.storage.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 9 (可更新), 10 (下载管理) and 11 (设置), each opened from Home's drawer. */
@RunWith(RobolectricTestRunner::class)
class ScreensJobsTest {
    /**
     * An empty rule launches nothing: ActivityScenario in open starts MainActivity, and the rule
     * then reads whatever it composes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Order matters here. prepare points the API prefix at the server before launch, and three
     * seconds of real time let the first loads finish. Only then does the menu description open
     * the drawer so the entry can be tapped.
     */
    private fun open(entry: String) {
        Phone.prepare()
        ActivityScenario.launch(MainActivity::class.java)
        compose.wait(3.0)
        compose.tap("菜单")
        compose.tap(entry)
    }

    @Test
    fun updateOfferedAndInstalled() {
        // The recorded version is older than the one the update line expects, so the screen offers
        // an update.
        InstallRegistry(app).record(InstalledApp("org.localsend.localsend_app", "localsend/localsend", "v1.16.1", "1.16.1", 70, 0))
        open("可更新")
        assertTrue(compose.waitFor("v1.16.1 → v1.17.0"))
        compose.tap("更新")
        assertTrue(compose.waitFor("已是最新 v1.17.0"))
        // The registry now holds the newer version name, which shows the update went through
        // install and was recorded.
        assertEquals("1.17.0", InstallRegistry(app).byRepo("localsend/localsend")?.versionName)
    }

    @Test
    fun selectedRecordDeletedAfterConfirm() {
        val history = DownloadHistory(app)
        history.record(DownloadRecord("localsend/localsend", "LocalSend-1.16.1.apk", "https://x/LocalSend-1.16.1.apk", timestamp = 1))
        history.record(DownloadRecord("rustdesk/rustdesk", "rustdesk-1.3.9-x86_64.exe", "https://x/rustdesk.exe", timestamp = 2))
        open("下载管理")
        assertTrue(compose.waitFor("LocalSend-1.16.1.apk", 5.0))
        compose.tap("清理记录")
        compose.tap("LocalSend-1.16.1.apk")
        compose.tap("删除所选（1）")
        assertTrue(compose.waitFor("删除下载记录？", 5.0))
        compose.tap("删除")
        compose.wait(1.0)
        // screen() returns whole node texts, so these checks match exact texts, not substrings.
        assertFalse("LocalSend-1.16.1.apk" in compose.screen())
        assertTrue("rustdesk-1.3.9-x86_64.exe" in compose.screen())
        assertEquals(listOf("rustdesk-1.3.9-x86_64.exe"), DownloadHistory(app).items.value.map { it.fileName })
    }

    @Test
    fun sourceSwitchAndTokenCheck() {
        open("设置")
        compose.tap("ghfast.top 镜像")
        val url = "${Phone.standIn}/a.apk"
        // After the tap, the asset resolves to the direct address plus just one mirror prefix, so
        // the tapped source is among the disabled ones.
        assertEquals(listOf(url, "https://gh-proxy.com/$url"), DownloadSources.forAsset(url, SettingsStore(app).current.disabledSources))
        compose.tap("镜像测速")
        assertTrue(compose.waitFor("镜像测速"))
        val shown = compose.screen()
        assertEquals(2, shown.count { it == "不可达" })
        // screen() keeps top-to-bottom order, so the text right after a source's label is that
        // source's result.
        assertTrue(shown[shown.indexOf("ghfast.top 镜像") + 1] != "不可达")
        compose.tap("GitHub Token（可留空）")
        compose.type("ghp_standin_valid_token_0001")
        compose.tap("检查 Token")
        assertTrue(compose.waitFor("有效", 10.0))
        // The field is found again by the token it now shows, and tapping it focuses it for the
        // replacement.
        compose.tap("ghp_standin_valid_token_0001")
        compose.type("ghp_standin_wrong_token")
        compose.tap("检查 Token")
        assertTrue(compose.waitFor("无效或已过期", 10.0))
    }
}
