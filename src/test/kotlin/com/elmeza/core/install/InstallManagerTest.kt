/*
 * Runs InstallManager end to end against a local MockWebServer that serves 70,000 known bytes,
 * with a digest lookup that returns the real SHA-256 only for file names starting with "good".
 * Each test calls runTask, which queues the body, enqueues an install task and polls manager.tasks
 * until the task reaches a wanted state. The test then checks the task's state and message, the
 * lines collected by the onDownloaded callback, the stream written through the content resolver
 * and the notifications posted. The server is started when the test class is constructed and shut
 * down after each test.
 */
package com.elmeza.core.install

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.elmeza.core.model.Asset
import com.elmeza.core.model.Project
import com.elmeza.core.model.ProjectKind
import com.elmeza.core.network.DownloadSources
import com.elmeza.core.network.Downloader
import com.elmeza.core.network.HttpEngine
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Started at construction so server.url can build the asset link before any task is enqueued.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * Each byte is its index truncated to a byte, so the content repeats every 256 bytes and its
     * digest is fixed.
     */
    private val bytes = ByteArray(70_000) { it.toByte() }
    /**
     * Lowercase hex of the body's digest; the "00" returned for other names can never match it,
     * which is how bad.zip is made to fail.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private val recorded = mutableListOf<String>()
    /**
     * The third argument yields the ids of every entry in DownloadSources.ALL except the first;
     * the digest lambda ignores repo and tag and decides only by file name.
     */
    private val manager = InstallManager(
        context, Downloader(HttpEngine()), { DownloadSources.ALL.drop(1).map { it.id }.toSet() },
        { _, _, name -> if (name.startsWith("good")) sha else "00" },
        onDownloaded = { repo, name, _, path, size -> recorded += "$repo $name $path $size" },
    )

    @After fun stop() = server.shutdown()

    private fun runTask(name: String, until: Set<TaskState> = setOf(TaskState.DONE, TaskState.FAILED)): InstallTask {
        // Two copies of the body are queued so the server can answer two requests for the file.
        repeat(2) { server.enqueue(MockResponse().setBody(Buffer().write(bytes))) }
        val id = manager.enqueue(Project("o/r", ProjectKind.DESKTOP, "R"), Asset(name, server.url("/$name").toString()), "v1")
        // Polls at most 200 times, 50 ms apart, so a stuck task ends the test with an error after
        // about ten seconds.
        repeat(200) {
            val task = manager.tasks.value.first { it.id == id }
            // the history record and the notification follow the state change: let them land
            if (task.state in until) return task.also { Thread.sleep(300) }
            Thread.sleep(50)
        }
        error("task did not end")
    }

    @Test
    fun aVerifiedFileIsExportedRecordedAndNotified() {
        // Robolectric has no MediaStore provider: the first inserted row's stream is caught here
        val exported = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), exported)
        val task = runTask("good.zip")
        assertEquals(TaskState.DONE, task.state)
        assertEquals("已下载 · SHA-256 已校验 · 在 Download/good.zip", task.message)
        // One line per onDownloaded call as "repo name path size"; 70000 is the length of the
        // served body.
        assertEquals(listOf("o/r good.zip Download/good.zip 70000"), recorded)
        assertArrayEquals(bytes, exported.toByteArray())
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any { it.extras.getString("android.text") == "已下载到 Download/good.zip" })
    }

    /** The session's answer waits on the main looper, which this test does not run: the task stays installing. */
    @Test
    fun cancellingWhileInstallingPostsNoResult() {
        // Granting install permission lets the apk task reach INSTALLING; DONE and FAILED stay in
        // the stop set so a wrong path ends the polling instead of timing out.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val task = runTask("good.apk", setOf(TaskState.INSTALLING, TaskState.DONE, TaskState.FAILED))
        assertEquals(TaskState.INSTALLING, task.state)
        manager.cancel(task.id)
        Thread.sleep(300)
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertFalse(shown.any { it.extras.getString("android.text") == "未安装，包已保存" })
        // Cancelling removes the task from the list entirely.
        assertEquals(emptyList<InstallTask>(), manager.tasks.value)
    }

    @Test
    fun aDigestMismatchFailsTheTask() {
        val task = runTask("bad.zip")
        assertEquals(TaskState.FAILED, task.state)
        assertTrue(task.message, task.message!!.startsWith("校验失败：SHA-256 不符"))
        // A digest mismatch never reaches onDownloaded, so nothing is recorded.
        assertEquals(emptyList<String>(), recorded)
    }
}
