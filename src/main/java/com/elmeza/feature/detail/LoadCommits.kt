/*
 * Fetches the project's recent commits and publishes them into Compose state, then ends the
 * loading indicator.
 */
package com.elmeza.feature.detail

import androidx.compose.runtime.MutableState
import com.elmeza.core.github.GitHub
import com.elmeza.core.model.Project
import com.elmeza.core.model.RepoCommit
import com.elmeza.core.model.RepoRef

internal suspend fun loadCommits(
    project: Project,
    github: GitHub,
    commits: MutableState<List<RepoCommit>?>,
    loadingCommits: MutableState<Boolean>,
) {
    // Up to 15 commits; an unparseable repo yields an empty list.
    val loaded =
        RepoRef.parse(project.repo)?.let { ref ->
            github.commits(ref, 15)
        }.orEmpty()
    // The list is stored before the flag is cleared, so anything reacting to loading ending
    // already sees the list, which is non-null even when empty.
    commits.value = loaded
    loadingCommits.value = false
}
