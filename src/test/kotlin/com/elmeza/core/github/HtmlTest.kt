/*
 * Tests the pure HTML helpers on small inline strings. They cover kind inference from file names
 * and repo facts, star counts, commit lists, search cards, and tag and asset links.
 */
package com.elmeza.core.github

import com.elmeza.core.model.ArtifactKind
import com.elmeza.core.model.ProjectKind
import com.elmeza.core.model.RepoCommit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HtmlTest {
    @Test
    fun artifactAndProjectKindInference() {
        // Extensions match regardless of case, as the APK and AppImage names show.
        assertEquals(ArtifactKind.APK, artifactKind("App-arm64.APK"))
        assertEquals(ArtifactKind.WINDOWS, artifactKind("setup.msi"))
        assertEquals(ArtifactKind.MACOS, artifactKind("App.dmg"))
        assertEquals(ArtifactKind.LINUX, artifactKind("App-x86_64.AppImage"))
        assertEquals(ArtifactKind.OTHER, artifactKind("source.tar.gz"))
        assertEquals(ProjectKind.MOBILE, inferKind("Kotlin", emptyList(), "https://x.io"))
        assertEquals(ProjectKind.MOBILE, inferKind("C++", listOf("Android"), null))
        assertEquals(ProjectKind.WEB, inferKind("TypeScript", emptyList(), null))
        // No language with a blank homepage still counts as WEB.
        assertEquals(ProjectKind.WEB, inferKind(null, emptyList(), ""))
        assertEquals(ProjectKind.DESKTOP, inferKind("Rust", listOf("cli"), null))
    }

    @Test
    fun repoPageStarsPreferJsonThenTitle() {
        // The JSON count wins over the title attribute. Without it, the title's grouped digits are
        // read, not the abbreviated text.
        assertEquals(42, Html.starsFromRepoPage("""x "stargazerCount":42 <span id="repo-stars-counter-star" title="9">"""))
        assertEquals(1234, Html.starsFromRepoPage("""<span id="repo-stars-counter-star" class="c" title="1,234">1.2k</span>"""))
        assertNull(Html.starsFromRepoPage("<html>no stars</html>"))
    }

    @Test
    fun commitsFromPageUnescapeSkipBlankAndLimit() {
        // Escapes are undone and the newline becomes a space. The blank message and the oid
        // shorter than seven characters are skipped. The limit of two stops before the last entry,
        // and only the day part of committedDate is kept.
        val page = """[{"oid":"abcdef1234","committedDate":"2025-03-06T18:20:01Z","shortMessage":"fix \"quotes\" \u00e9\nsecond"},""" +
            """{"oid":"1111111aaa","shortMessage":" "},{"oid":"short","shortMessage":"x"},""" +
            """{"oid":"2222222bbb","committedDate":"2025-01-01T00:00:00Z","shortMessage":"two"},""" +
            """{"oid":"3333333ccc","shortMessage":"three"}]"""
        assertEquals(
            listOf(RepoCommit("abcdef1", "fix \"quotes\" é second", "2025-03-06"), RepoCommit("2222222", "two", "2025-01-01")),
            Html.commitsFromPage(page, 2),
        )
    }

    @Test
    fun repoCardsSkipReservedAndRepeats() {
        // The topics link is skipped and the repeated repo dropped. Description tags are stripped
        // and the entity decoded, and stars come from the stargazers link title. A bare card gets
        // an empty description and zero.
        val html = """<article><h2><a href="/topics/android">t</a></h2></article>""" +
            """<article><a href="/alice/tool">alice / tool</a><p>Star 5</p><p class="d">A <b>fast</b> &amp; tiny tool</p>""" +
            """<a href="/alice/tool/stargazers" title="1,500">1.5k</a></article>""" +
            """<article><a href="/alice/tool">again</a></article><article><a href="/bob/app">x</a></article>"""
        assertEquals(
            listOf(Html.RepoCard("alice/tool", "A fast & tiny tool", 1500), Html.RepoCard("bob/app", "", 0)),
            Html.repoCards(html),
        )
    }

    @Test
    fun tagAndAssetLinks() {
        // The query after the tag is dropped; a release URL with no tag, or null, gives null.
        assertEquals("v1.2", Html.tagFromLocation("https://github.com/o/r/releases/tag/v1.2?x=1"))
        assertNull(Html.tagFromLocation("https://github.com/o/r/releases"))
        assertNull(Html.tagFromLocation(null))
        val html = """<a href="/o/r/releases/download/v1/a%20b.apk"></a><a href="/o/r/releases/download/v1/a%20b.apk"></a>""" +
            """<a href="/o/r/archive/refs/tags/v1.zip"></a><a href="/o/r/releases/download/v1/c.exe"></a>"""
        // Repeats are dropped, archive links ignored, order kept and hrefs left encoded.
        assertEquals(listOf("/o/r/releases/download/v1/a%20b.apk", "/o/r/releases/download/v1/c.exe"), Html.assetLinks(html))
    }
}
