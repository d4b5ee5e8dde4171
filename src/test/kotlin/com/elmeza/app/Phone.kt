package com.elmeza.app

import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.elmeza.core.storage.SettingsStore
import org.robolectric.Shadows.shadowOf
import android.content.IntentSender
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * What the phone and the system do around the app, for the start command and the job tests:
 * the GitHub stand-in from stubs/, the API prefix pointed at it, the install-unknown-apps grant,
 * PackageInstaller's answer to a committed session, and the texts the screen shows.
 */
object Phone {
    /** The stand-in's address; started once per JVM on a free loopback port. */
    val standIn: String by lazy {
        val java = System.getProperty("java.home") + "/bin/java"
        val process = ProcessBuilder(java, "stubs/GitHubStandIn.java", "0", "stubs/github")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
    }

    /** Before MainActivity starts: the app's own API-prefix setting, and the system's grant. */
    fun prepare() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        SettingsStore(app).setApiPrefix(standIn)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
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

    /** Taps the first shown node whose text (or description) is [text], else the first that holds it. */
    fun ComposeTestRule.tap(text: String) {
        for (substring in listOf(false, true)) {
            val nodes = onAllNodes(hasText(text, substring = substring) or hasContentDescription(text, substring = substring))
            val index = nodes.fetchSemanticsNodes(false).indexOfFirst { it.shown() }
            if (index < 0) continue
            runCatching { nodes[index].performScrollTo() }
            nodes[index].performClick()
            waitForIdle()
            return
        }
        error("nothing shows \"$text\"")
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
