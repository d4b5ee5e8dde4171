/*
 * End-to-end tests of the repo detail screen, download and install, and the queue. Each test opens
 * a Home row's detail page in MainActivity. Some runs point the app's API prefix at relay, a local
 * MockWebServer that forwards to the server at Phone.standIn. The relay replaces the asset digests
 * and slows asset bodies, which forces a digest mismatch or keeps a download running long enough
 * to pause it.
 */
package com.elmeza.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elmeza.app.Phone.screen
import com.elmeza.app.Phone.tap
import com.elmeza.app.Phone.wait
import com.elmeza.app.Phone.waitFor
import com.elmeza.core.storage.DownloadHistory
import com.elmeza.core.storage.InstallRegistry
import com.elmeza.core.storage.SettingsStore
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 6 (detail), 7 (download/install) and 8 (队列), from Home's LocalSend row. */
@RunWith(RobolectricTestRunner::class)
class DetailInstallJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun openLocalSend(apiPrefix: String? = null) {
        Phone.prepare()
        // Written to the store before launch so the started app uses the relay as its API base.
        apiPrefix?.let { SettingsStore(app).setApiPrefix(it) }
        ActivityScenario.launch(MainActivity::class.java)
        compose.wait(3.0)
        assertTrue(compose.waitFor("LocalSend"))
        compose.tap("LocalSend")
        // Waiting for the asset name makes sure the release has loaded before a test taps.
        assertTrue(compose.waitFor("LocalSend-1.17.0.apk"))
    }

    /** The stand-in behind a relay that zeroes every asset digest and sends asset bodies slowly. */
    private fun relay() = MockWebServer().apply {
        val client = OkHttpClient()
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The Host header is copied as is; a request without one fails here.
                val ask = Request.Builder().url(Phone.standIn + request.path).header("Host", request.getHeader("Host")!!)
                // Range is passed through so resumed downloads ask the upstream for the same part.
                request.getHeader("Range")?.let { ask.header("Range", it) }
                client.newCall(ask.build()).execute().use { r ->
                    val out = MockResponse().setResponseCode(r.code)
                    // Only these two headers are copied; others, such as Content-Length, come from
                    // the MockResponse itself.
                    r.headers.filter { it.first in setOf("Content-Type", "Content-Range") }.forEach { out.setHeader(it.first, it.second) }
                    if (r.header("Content-Type").orEmpty().contains("json")) {
                        // Every sha256 digest in a JSON reply becomes the same fixed value, so a
                        // downloaded file can no longer match it.
                        return out.setBody(r.body!!.string().replace(Regex("sha256:[0-9a-f]{64}"), "sha256:" + "0".repeat(64)))
                    }
                    out.setBody(Buffer().write(r.body!!.bytes()))
                    // Full bodies trickle at 128 bytes every 500 ms; ranged ones come at once, so
                    // a resumed download is not slowed.
                    return if (request.getHeader("Range") != null) out else out.throttleBody(128, 500, TimeUnit.MILLISECONDS)
                }
            }
        }
        start()
    }

    @Test
    fun detailShowsReleaseCommitsAndOlderVersion() {
        openLocalSend()
        assertTrue("v1.17.0" in compose.screen())
        compose.tap("查看最近 15 次提交")
        assertTrue(compose.waitFor("fix: keep the send queue when the app is paused"))
        compose.tap("查询所有版本")
        assertTrue(compose.waitFor("v1.16.1"))
        compose.tap("v1.16.1")
        assertTrue(compose.waitFor("LocalSend-1.16.1.apk", 5.0))
        // Choosing v1.16.1 replaces the asset list rather than adding to it.
        assertFalse("LocalSend-1.17.0.apk" in compose.screen())
    }

    @Test
    fun apkInstallsAndIsRecorded() {
        // Deleted first so the length check below only passes for a file this run exported.
        val exported = File("target/phone/Download/LocalSend-1.17.0.apk").apply { delete() }
        openLocalSend()
        compose.tap("下载 & 安装")
        compose.tap("←")
        compose.tap("菜单")
        compose.tap("队列")
        assertTrue(compose.waitFor("已安装 · SHA-256 已校验 · 在 Download/LocalSend-1.17.0.apk"))
        assertTrue("✓" in compose.screen())
        assertTrue(exported.length() > 0)
        val installed = InstallRegistry(app).byRepo("localsend/localsend")
        assertEquals("org.localsend.localsend_app" to "v1.17.0", installed?.packageName to installed?.tag)
        // The history holds one entry, with the public Download path.
        assertEquals(listOf("Download/LocalSend-1.17.0.apk"), DownloadHistory(app).items.value.map { it.savedPath })
    }

    @Test
    fun corruptedDigestFails() = relay().use { server ->
        openLocalSend(server.url("/").toString().trimEnd('/'))
        compose.tap("下载 & 安装")
        // The long wait covers the throttled transfer of the whole file before verification.
        assertTrue(compose.waitFor("SHA-256 不符", 30.0))
        assertNull(InstallRegistry(app).byRepo("localsend/localsend"))
    }

    @Test
    fun queueShowsPausedTaskAndCancelRemovesIt() = relay().use { server ->
        openLocalSend(server.url("/").toString().trimEnd('/'))
        compose.tap("下载 & 安装")
        assertTrue(compose.waitFor("下载中"))
        // Tapping the running download's button pauses it, and its label turns to 继续下载.
        compose.tap("下载中")
        assertTrue(compose.waitFor("继续下载", 5.0))
        compose.tap("←")
        compose.tap("菜单")
        compose.tap("队列")
        assertTrue(compose.waitFor("已暂停", 5.0))
        // The paused row still shows how far it got as a percentage.
        assertTrue(compose.screen().any { it.endsWith("%") })
        compose.tap("×")
        assertTrue(compose.waitFor("暂无下载", 5.0))
    }
}
