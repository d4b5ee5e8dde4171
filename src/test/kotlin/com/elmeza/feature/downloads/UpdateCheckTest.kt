package com.elmeza.feature.downloads

import com.elmeza.core.github.GitHub
import com.elmeza.core.github.GitHubApiException
import com.elmeza.core.github.SearchPage
import com.elmeza.core.github.TokenStatus
import com.elmeza.core.model.ArtifactKind
import com.elmeza.core.model.Asset
import com.elmeza.core.model.InstalledApp
import com.elmeza.core.model.Project
import com.elmeza.core.model.Release
import com.elmeza.core.model.RepoCommit
import com.elmeza.core.model.RepoRef
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /** Answers latestRelease with [release], or throws as GitHub does for a missing repo when null. */
    private class FakeGitHub(private val release: Release?) : GitHub {
        override suspend fun latestRelease(repo: RepoRef, includePrerelease: Boolean): Release =
            release ?: throw GitHubApiException(404, "Not Found")
        override suspend fun discover(batch: Int): List<Project> = TODO()
        override suspend fun releases(repo: RepoRef, limit: Int): List<Release> = TODO()
        override suspend fun readme(repo: RepoRef): String = TODO()
        override suspend fun stars(repo: RepoRef): Int = TODO()
        override suspend fun starsFor(repos: List<String>): Map<String, Int> = TODO()
        override suspend fun commits(repo: RepoRef, limit: Int): List<RepoCommit> = TODO()
        override suspend fun search(query: String, page: Int): SearchPage = TODO()
        override suspend fun assetDigest(repo: RepoRef, tag: String, fileName: String): String? = TODO()
        override suspend fun checkToken(): TokenStatus = TODO()
    }

    @Test
    fun checkOutcomes() = runBlocking {
        val app = InstalledApp("org.example", "owner/app", "v1.0", "1.0", 1, 0)
        val apk = Asset("app-release.apk", "http://127.0.0.1/app-release.apk", 10, ArtifactKind.APK)
        val zip = Asset("source.zip", "http://127.0.0.1/source.zip", 10)
        val withApk = FakeGitHub(Release("v1.1", assets = listOf(zip, apk)))

        // A malformed repo fails with its own message.
        val bad = app.copy(repo = "not a repo")
        assertEquals(UpdateRow.Failed(bad, "仓库名不合法"), check(withApk, bad))
        // A 404 from the API gives the generic retry message.
        assertEquals(UpdateRow.Failed(app, "检查失败，稍后再试"), check(FakeGitHub(null), app))
        // A release with an empty tag counts as no release.
        assertEquals(UpdateRow.Failed(app, "这个仓库没有可用的发布"), check(FakeGitHub(Release("")), app))
        // The same tag as installed means up to date.
        assertEquals(UpdateRow.UpToDate(app), check(FakeGitHub(Release("v1.0", assets = listOf(apk))), app))
        // A newer tag without an APK asset cannot be offered.
        assertEquals(UpdateRow.Failed(app, "新版本没有 APK"), check(FakeGitHub(Release("v1.1", assets = listOf(zip))), app))
        // The APK is picked even though it is not the first asset.
        assertEquals(UpdateRow.Available(app, "v1.1", apk), check(withApk, app))
    }
}
