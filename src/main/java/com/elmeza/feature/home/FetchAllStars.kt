/*
 * Fills the shared fresh map with star counts keyed by repo string; the caller supplies the
 * semaphore that caps parallel calls.
 */
package com.elmeza.feature.home

import com.elmeza.core.github.GitHub
import com.elmeza.core.model.Project
import com.elmeza.core.model.RepoRef
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

// Fetches star counts for all projects in parallel, limited by the semaphore.
internal suspend fun fetchAllStars(
    remain: List<Project>,
    gate: Semaphore,
    github: GitHub,
    fresh: MutableMap<String, Int>,
) = coroutineScope {
    // One child coroutine per project; awaitAll makes the call return only after all finish, and a
    // failure in any of them fails the whole scope.
    remain.map { p ->
        async {
            gate.acquire()
            try {
                val ref = RepoRef.parse(p.repo)
                // Projects with an unparsable repo, or with no star count returned, get no entry
                // in fresh.
                if (ref != null) {
                    val s = github.stars(ref)
                    if (s != null) fresh[p.repo] = s
                }
            } finally {
                gate.release()
            }
        }
    }.awaitAll()
}
