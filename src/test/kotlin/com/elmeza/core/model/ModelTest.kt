/*
 * Checks the model rules: RepoRef.parse accepting the written forms of a GitHub repo and rejecting
 * malformed ones, and Release.inferredKind choosing a project kind from its assets.
 */
package com.elmeza.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModelTest {
    @Test
    fun repoRefParsesEveryWrittenFormAndRejectsTheRest() {
        val ref = RepoRef("owner", "my.repo")
        // Bare owner/repo, host with surrounding spaces, trailing slash, www with a .git suffix
        // and extra path segments all parse to the same ref.
        for (raw in listOf(
            "owner/my.repo", " github.com/owner/my.repo ", "https://github.com/owner/my.repo/",
            "http://www.github.com/owner/my.repo.git", "https://github.com/owner/my.repo/tree/main",
        )) assertEquals(raw, ref, RepoRef.parse(raw))
        // Empty, blank, owner only, a URL with no repo segment, a space or a colon all give null.
        for (raw in listOf("", "   ", "owner", "https://github.com/owner", "own er/repo", "owner/re:po"))
            assertNull(raw, RepoRef.parse(raw))
        assertEquals("https://github.com/owner/my.repo", ref.htmlUrl)
    }

    @Test
    fun releaseKindPrefersApkThenDesktopInstallersElseWeb() {
        // Builds a release with one asset per given kind; any APK wins, then a desktop kind,
        // otherwise WEB, including when there are no assets.
        fun kindOf(vararg kinds: ArtifactKind) = Release("t", assets = kinds.map { Asset("a", "u", kind = it) }).inferredKind()
        assertEquals(ProjectKind.MOBILE, kindOf(ArtifactKind.WINDOWS, ArtifactKind.APK))
        assertEquals(ProjectKind.DESKTOP, kindOf(ArtifactKind.OTHER, ArtifactKind.LINUX))
        assertEquals(ProjectKind.WEB, kindOf(ArtifactKind.OTHER))
        assertEquals(ProjectKind.WEB, kindOf())
    }
}
