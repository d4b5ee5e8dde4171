package com.elmeza.feature.detail

import com.elmeza.core.github.GitHub
import com.elmeza.core.model.Release
import com.elmeza.core.model.RepoRef

/**
 * Fetches the most recent release for [repo] via the GitHub client.
 *
 * @param github the GitHub client used to execute the request.
 * @param repo the parsed repository reference whose releases should be fetched.
 * @return the latest [Release] for the repository.
 */
suspend fun fetchLatestRelease(
    github: GitHub,
    repo: RepoRef,
): Release = github.latestRelease(repo, true)
