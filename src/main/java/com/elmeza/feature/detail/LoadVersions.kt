/*
 * Fetches the project's releases, using the ALL_VERSIONS limit, and publishes them into Compose
 * state, then marks versions as loaded and loading as finished.
 */
package com.elmeza.feature.detail

import androidx.compose.runtime.MutableState
import com.elmeza.core.github.GitHub
import com.elmeza.core.model.Project
import com.elmeza.core.model.Release
import com.elmeza.core.model.RepoRef

internal suspend fun loadVersions(
    project: Project,
    github: GitHub,
    releases: MutableState<List<Release>>,
    versionsLoaded: MutableState<Boolean>,
    loadingVersions: MutableState<Boolean>,
) {
    // Up to 100 releases; an unparseable repo yields an empty list.
    val loaded =
        RepoRef.parse(project.repo)?.let { ref ->
            github.releases(ref, ALL_VERSIONS)
        }.orEmpty()
    // Releases are stored before either flag changes, so observers of the flags read the new list;
    // versionsLoaded becomes true even for an empty list or unparseable repo.
    releases.value = loaded
    versionsLoaded.value = true
    loadingVersions.value = false
}
