package com.elmeza.app

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeWithVelocity
import androidx.test.core.app.ApplicationProvider
import com.elmeza.core.storage.SettingsStore
import org.robolectric.Shadows.shadowOf
import android.content.IntentSender
import java.io.File
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast

/**
 * What the phone and the system do around the app, for the start command and the job tests:
 * the GitHub stand-in from stubs/, the API prefix pointed at it, the install-unknown-apps grant,
 * PackageInstaller's answer to a committed session, the Downloads folder, the texts the screen shows
 * and what shows outside the window (notifications, toasts, the clipboard, addresses handed on).
 */
object Phone {
    /** The stand-in's address: a new one on a free loopback port, with a fresh search quota, at each prepare(). */
    lateinit var standIn: String
    private var process: Process? = null

    /** Before MainActivity starts: the stand-in, the app's own API-prefix setting, the system's grant and media store. */
    fun prepare() {
        process?.destroy()
        val java = System.getProperty("java.home") + "/bin/java"
        val started = ProcessBuilder(java, "stubs/GitHubStandIn.java", "0", System.getProperty("standin.data", "stubs/github"))
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        standIn = started.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
        process = started
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        SettingsStore(app).setApiPrefix(standIn)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Robolectric.setupContentProvider(SystemDownloads::class.java, MediaStore.AUTHORITY)
    }

    /** [compose] with the bare ComponentActivity it starts, which the app manifest does not declare, registered first. */
    fun withBareActivity(compose: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val seen = mutableMapOf<String, String>()
    private var toasts = 0

    /** What shows outside the window and changed since the last call: notifications, toast, clipboard, opened addresses. */
    fun outside(): List<String> {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val now = mutableMapOf<String, String>()
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications.forEach {
            val e = it.notification.extras
            now["${it.tag}#${it.id}"] = "(notification) ${e.getCharSequence(Notification.EXTRA_TITLE)} · ${e.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.let { now["clipboard"] = "(clipboard) ${it.getItemAt(0).text}" }
        val out = now.filter { seen[it.key] != it.value }.values.toMutableList()
        seen.putAll(now)
        if (ShadowToast.shownToastCount() > toasts) out += "(toast) ${ShadowToast.getTextOfLatestToast()}"
        toasts = ShadowToast.shownToastCount()
        return out + generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.dataString?.let { d -> "(opens) $d" } }
    }

    /** Lets the app run [seconds] of real time (network, downloads), then settles the UI. */
    fun ComposeTestRule.wait(seconds: Double = 0.5) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            Thread.sleep(50)
            mainClock.advanceTimeBy(50)
            waitForIdle()
        } while (System.currentTimeMillis() < end)
    }

    /** Waits up to [seconds] until [text] shows. */
    fun ComposeTestRule.waitFor(text: String, seconds: Double = 20.0): Boolean {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            if (screen().any { text in it }) return true
            wait(0.2)
        }
        return false
    }

    private fun SemanticsNode.shown() = boundsInRoot.width > 0f && boundsInRoot.height > 0f

    /** The texts of the nodes that show, top to bottom. */
    fun ComposeTestRule.screen(): List<String> {
        val out = mutableListOf<String>()
        fun visit(node: SemanticsNode) {
            if (!node.shown()) return
            val c = node.config
            c.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            c.getOrNull(SemanticsProperties.ToggleableState)?.let { out += "($it)" }
            c.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            if (c.getOrNull(SemanticsProperties.Text) == null) {
                c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
            }
            node.children.forEach(::visit)
        }
        onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach(::visit)
        return out
    }

    /** The windows' roots, bottom first: a popup or dialog comes after what it covers. */
    private fun ComposeTestRule.roots() = onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).map { it.root }

    /** Taps the first shown node on top whose text (or description) is [text], else the first that holds it. */
    fun ComposeTestRule.tap(text: String) {
        val roots = roots()
        for (substring in listOf(false, true)) {
            val nodes = onAllNodes(hasText(text, substring = substring) or hasContentDescription(text, substring = substring))
            val index = nodes.fetchSemanticsNodes(false).withIndex().filter { it.value.shown() }
                .maxByOrNull { roots.indexOf(it.value.root) }?.index ?: continue
            runCatching { nodes[index].performScrollTo() }
            nodes[index].performClick()
            waitForIdle()
            return
        }
        error("nothing shows \"$text\"")
    }

    /** Swipes the tallest shown list on top up about one screen (its end comes closer), or down with [up]. */
    fun ComposeTestRule.scroll(up: Boolean = false) {
        val roots = roots()
        val nodes = onAllNodes(hasScrollAction())
        val index = nodes.fetchSemanticsNodes(false).withIndex().filter { it.value.shown() }
            .maxWithOrNull(compareBy({ roots.indexOf(it.value.root) }, { it.value.boundsInRoot.height }))?.index
        check(index != null) { "no list shows" }
        val (from, to) = if (up) 0.1f to 0.9f else 0.9f to 0.1f
        nodes[index].performTouchInput { swipeWithVelocity(percentOffset(0.5f, from), percentOffset(0.5f, to), 0f, 600) }
        waitForIdle()
    }

    /** Types [text] in place of what the focused text field (else the first shown one) holds. */
    fun ComposeTestRule.type(text: String) {
        val nodes = onAllNodes(hasSetTextAction())
        val fields = nodes.fetchSemanticsNodes(false)
        val index = fields.indexOfFirst { it.shown() && it.config.getOrNull(SemanticsProperties.Focused) == true }
            .takeIf { it >= 0 } ?: fields.indexOfFirst { it.shown() }
        check(index >= 0) { "no text field shows" }
        nodes[index].performTextReplacement(text)
        runCatching { nodes[index].performImeAction() }
        waitForIdle()
    }
}

/** As the system would: a committed PackageInstaller session is installed, answered with success. */
@Implements(PackageInstaller.Session::class)
class SystemInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val status = Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null)
    }
}

/**
 * As the system's media store would: MediaStore.Downloads entries, their files under target/phone/Download,
 * each written through the stream that openOutputStream hands the app.
 */
class SystemDownloads : ContentProvider() {
    private val names = mutableMapOf<Long, String>()
    private fun file(uri: Uri) = File("target/phone/Download", names.getValue(ContentUris.parseId(uri)))

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        names[names.size + 1L] = values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME)
        val entry = ContentUris.withAppendedId(uri, names.size.toLong())
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(entry) {
            file(entry).apply { parentFile!!.mkdirs() }.outputStream()
        }
        return entry
    }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) = null
    override fun getType(uri: Uri) = null
}
