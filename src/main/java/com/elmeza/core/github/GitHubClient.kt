package com.elmeza.core.github

import com.elmeza.core.model.Project
import com.elmeza.core.model.Release
import com.elmeza.core.model.RepoCommit
import com.elmeza.core.model.RepoRef
import com.elmeza.core.network.Http
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Façade GitHub.
 *
 *  - **Découverte + étoiles + commits + dernière release** → HTML `github.com`
 *    ([HtmlGitHub]) d'abord, avec un plafond de temps par appel.
 *  - **Release (repli) / releases / recherche / étoiles en lot / empreintes** →
 *    REST ([RestGitHub]).
 *  - **README** → fichier brut sur `raw.githubusercontent.com`.
 */
class GitHubClient(
    private val http: Http,
    private val config: () -> GitHubConfig,
) : GitHub {

    /**
     * Both paths send their requests through the same http instance.
     */
    private val html = HtmlGitHub(http)
    private val rest = RestGitHub(http, config)

    /** Horodatage jusqu'auquel la voie HTML est ignorée après un échec. */
    private val htmlBlockedUntil = AtomicLong(0)

    /** Cache des README, par slug de dépôt. */
    private val readmeCache = ConcurrentHashMap<String, String>()

    /** Sujets GitHub piochés pour la rubrique « Découverte ». */
    private val discoverTopics = listOf(
        "android", "f-droid", "flutter", "kotlin", "self-hosted",
        "web", "windows", "macos", "linux", "cli", "rust", "golang", "typescript",
    )

    override suspend fun checkToken(): TokenStatus = rest.checkToken()

    override suspend fun latestRelease(repo: RepoRef, includePrerelease: Boolean): Release {
        // 1. HTML d'abord : aucun quota API.
        if (System.currentTimeMillis() >= htmlBlockedUntil.get()) {
            // A timeout yields null and falls through to REST without pausing the HTML path. Only
            // a thrown exception starts the five-minute cooldown.
            try {
                // Plafond dur sur la voie HTML.
                withTimeoutOrNull(HTML_BUDGET_MS) { html.latestRelease(repo) }
                    ?.let { return it }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of counting as an HTML
                // failure.
                throw e
            } catch (e: Exception) {
                // Échec HTML : pause de la voie HTML, repli REST.
                htmlBlockedUntil.set(System.currentTimeMillis() + HTML_COOLDOWN_MS)
            }
        }
        // 2. Repli REST ; quota épuisé → release vide.
        try {
            return rest.latestRelease(repo)
        } catch (e: CancellationException) {
            throw e
        } catch (e: GitHubApiException) {
            // When the quota is exhausted, the release is left empty and firstRelease is never
            // tried. Other API errors continue to the fallback below.
            if (e.isRateLimited) return Release("")
        } catch (e: Exception) {
            // Autre échec : on tente le repli plus bas.
        }
        // Without pre-releases, a REST failure ends here with an empty release.
        if (!includePrerelease) return Release("")
        // 3. Mode « avec pré-versions » : dernier repli REST.
        return try {
            rest.firstRelease(repo)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Release("")
        }
    }

    override suspend fun search(query: String, page: Int): SearchPage = rest.search(query, page)

    override suspend fun discover(batch: Int): List<Project> {
        // Mix volontaire : une entrée Trending sur 4, le reste par sujet au hasard.
        val source = if (Random.nextInt(4) == 0) HtmlGitHub.TRENDING else discoverTopics.random()
        return try {
            withTimeoutOrNull(DISCOVER_BUDGET_MS) { html.discover(source, "daily") }
                ?.take(batch)
                ?: emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }

    override suspend fun releases(repo: RepoRef, limit: Int): List<Release> =
        try {
            withTimeoutOrNull(HTML_COMMITS_BUDGET_MS) { rest.releases(repo, limit) }
                ?: emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }

    override suspend fun commits(repo: RepoRef, limit: Int): List<RepoCommit> {
        // HTML d'abord ; liste vide ou échec → repli REST, puis [].
        val viaHtml = try {
            withTimeoutOrNull(HTML_COMMITS_BUDGET_MS) { html.commits(repo, limit) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        // An empty HTML list is treated like a failure, so REST is asked too.
        if (!viaHtml.isNullOrEmpty()) return viaHtml
        return try {
            withTimeoutOrNull(HTML_COMMITS_BUDGET_MS) { rest.commits(repo, limit) } ?: emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }

    override suspend fun stars(repo: RepoRef): Int? = try {
        // Timeout or failure gives null, meaning the count is unknown.
        withTimeoutOrNull(4_000) { html.stars(repo) }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    override suspend fun starsFor(repos: List<String>): Map<String, Int> =
        // Étoiles en lot via REST, plafonné à 15 s.
        try {
            // A timeout yields an empty map, never a partial one.
            withTimeoutOrNull(15_000) { rest.starsFor(repos) } ?: emptyMap()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyMap()
        }

    override suspend fun assetDigest(repo: RepoRef, tag: String, fileName: String): String? =
        try {
            withTimeoutOrNull(10_000) { rest.assetDigest(repo, tag, fileName) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

    /**
     * README brut : d'abord via le préfixe miroir des Réglages s'il est défini,
     * puis directement sur `raw.githubusercontent.com`. Le premier corps non
     * vide l'emporte ; sinon `null`.
     */
    override suspend fun readme(repo: RepoRef): String? {
        // An entry under this slug is returned without any request.
        readmeCache[repo.slug]?.let { return it }
        val mirrorPrefix = config().rawPrefix?.trimEnd('/')?.takeIf { it.isNotBlank() }
        val directUrl = "https://raw.githubusercontent.com/${repo.slug}/HEAD/README.md"
        val candidates = buildList {
            if (mirrorPrefix != null) add("$mirrorPrefix/$directUrl")
            add(directUrl)
        }
        for (url in candidates) {
            val body = try {
                withTimeoutOrNull(README_BUDGET_MS) {
                    val result = http.get(url)
                    // A failed status or a blank body gives null, which moves on to the next
                    // candidate.
                    result.body.takeIf { result.isSuccessful && !it.isNullOrBlank() }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            if (!body.isNullOrBlank()) {
                return body
            }
        }
        return null
    }

    private companion object {
        /** Plafond dur par appel HTML. */
        const val HTML_BUDGET_MS = 5_000L
        const val HTML_COMMITS_BUDGET_MS = 12_000L
        const val DISCOVER_BUDGET_MS = 15_000L
        const val README_BUDGET_MS = 10_000L

        /** Pause de la voie HTML après un échec. */
        const val HTML_COOLDOWN_MS = 5 * 60 * 1000L
    }
}
