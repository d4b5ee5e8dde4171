/*
 * Checks that SettingsStore, ManualSources, InstallRegistry, DownloadHistory and StarCache keep
 * their state across instances by building a fresh store to read back each write. BuiltinCatalog's
 * fixed contents are checked last.
 */
package com.elmeza.core.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elmeza.core.model.InstalledApp
import com.elmeza.core.model.Project
import com.elmeza.core.model.ProjectKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsManualSourcesAndRegistrySurviveARestart() {
        // A change while the prefix and token are unset leaves them unset after a restart.
        SettingsStore(context).setSourceEnabled("a", false)
        // Settings takes the set of disabled source ids first.
        assertEquals(Settings(setOf("a")), SettingsStore(context).current)
        SettingsStore(context).apply {
            // Re-enabling "a" after disabling it leaves only "b" disabled.
            setSourceEnabled("a", false); setSourceEnabled("b", false); setSourceEnabled("a", true)
            setApiPrefix("http://127.0.0.1:1"); setToken("t")
        }
        assertEquals(Settings(setOf("b"), "http://127.0.0.1:1", "t"), SettingsStore(context).current)
        SettingsStore(context).resetSources()
        assertEquals(emptySet<String>(), SettingsStore(context).current.disabledSources)

        // Repos compare ignoring case: the second add is dropped and the first project kept
        // unchanged.
        ManualSources(context).apply {
            add(Project("Foo/Bar", ProjectKind.WEB, "Bar", homepage = "https://bar.io"))
            add(Project("foo/bar", ProjectKind.MOBILE, "dup"))
        }
        val manual = ManualSources(context)
        assertEquals(listOf(Project("Foo/Bar", ProjectKind.WEB, "Bar", homepage = "https://bar.io")), manual.current)
        assertTrue(manual.contains("FOO/bar"))

        fun app(repo: String, tag: String) = InstalledApp("p", repo, tag, tag, 1, 0)
        // Recording "O/A" replaces the "o/a" entry and moves it to the end; byRepo also matches
        // ignoring case.
        InstallRegistry(context).apply { record(app("o/a", "v1")); record(app("o/b", "v1")); record(app("O/A", "v2")) }
        val registry = InstallRegistry(context)
        assertEquals(listOf(app("o/b", "v1"), app("O/A", "v2")), registry.items.value)
        assertEquals("v2", registry.byRepo("o/a")?.tag)
    }

    @Test
    fun historyIsNewestFirstCappedAt200AndDeletesTheSelected() {
        val history = DownloadHistory(context)
        // Of 205 records only the newest 200 stay, f204 down to f5.
        repeat(205) { history.record(DownloadRecord("o/r", "f$it", "u", null, it.toLong())) }
        val reloaded = DownloadHistory(context).items.value
        assertEquals(200, reloaded.size)
        assertEquals(listOf("f204", "f5"), listOf(reloaded.first().fileName, reloaded.last().fileName))
        // Removing the two newest leaves f202 at the top.
        history.removeSelected(reloaded.take(2))
        assertEquals("f202", DownloadHistory(context).items.value.first().fileName)
    }

    @Test
    fun starCacheRotatesOncePerDay() {
        val prefs = context.getSharedPreferences("nextdays.stars", Context.MODE_PRIVATE)
        val cache = StarCache(context)
        assertTrue(cache.isStale())
        // Only a complete save clears staleness; the incomplete one after it leaves previous
        // empty.
        cache.save(mapOf("a" to 1), complete = true)
        assertFalse(cache.isStale())
        cache.save(mapOf("a" to 2), complete = false)
        assertEquals(emptyMap<String, Int>(), cache.previous())
        // the next day: the first save moves the current stars to previous, later saves keep them
        prefs.edit().putLong("day", 1).putLong("rotated_day", 1).commit()
        assertTrue(cache.isStale())
        // The first save rotates the current {a=2} into previous; the second only replaces
        // current, and staleness stays since neither save was complete.
        cache.save(mapOf("a" to 5), complete = false)
        cache.save(mapOf("a" to 6), complete = false)
        assertEquals(mapOf("a" to 2), cache.previous())
        assertEquals(mapOf("a" to 6), cache.current())
        assertTrue(cache.isStale())
    }

    @Test
    fun builtinCatalogHasItsSixtyProjects() {
        val all = BuiltinCatalog.projects
        assertEquals(60, all.size)
        // Twenty projects of each kind.
        assertEquals(listOf(20, 20, 20), ProjectKind.values().map { k -> all.count { it.kind == k } })
        assertEquals(Project("excalidraw/excalidraw", ProjectKind.WEB, "Excalidraw", "手写风格的在线白板", "https://excalidraw.com", null, "网页 · 直接打开"),
            all.first { it.repo == "excalidraw/excalidraw" })
        assertEquals(null to "GitHub Release", all[0].homepage to all[0].channel)
    }
}
