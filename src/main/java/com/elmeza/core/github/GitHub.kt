/*
 * Declares the suspending GitHub operations the core relies on: project discovery, releases,
 * readmes, star counts, commits, search, release-asset digests and token checks. Every call is a
 * suspend function, so callers must run it inside a coroutine.
 */
package com.elmeza.core.github

import com.elmeza.core.model.Project
import com.elmeza.core.model.Release
import com.elmeza.core.model.RepoCommit
import com.elmeza.core.model.RepoRef

/** Everything NextDays needs from GitHub. */
interface GitHub {
    /**
     * Kotlin does not let an override redeclare these default arguments, so batch 20, release
     * limit 30, commit limit 15 and page 1 apply to every implementation.
     */
    suspend fun discover(batch: Int = 20): List<Project>
    suspend fun latestRelease(repo: RepoRef, includePrerelease: Boolean = false): Release
    suspend fun releases(repo: RepoRef, limit: Int = 30): List<Release>
    suspend fun readme(repo: RepoRef): String?
    suspend fun stars(repo: RepoRef): Int?
    suspend fun starsFor(repos: List<String>): Map<String, Int>
    suspend fun commits(repo: RepoRef, limit: Int = 15): List<RepoCommit>
    suspend fun search(query: String, page: Int = 1): SearchPage
    suspend fun assetDigest(repo: RepoRef, tag: String, fileName: String): String?
    suspend fun checkToken(): TokenStatus
}
