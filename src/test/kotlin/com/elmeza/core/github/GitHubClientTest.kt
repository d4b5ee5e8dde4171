/*
 * Tests how GitHubClient chooses among HTML pages, REST and raw mirrors by routing every request
 * to one MockWebServer. An interceptor rewrites each URL to plain http on that server and puts the
 * original host in an X-Host header. The dispatcher keys responses by host plus path, answers
 * anything unrouted with 500 and records every key in seen. That lets tests assert both the
 * results and which hosts were asked, in which order.
 */
package com.elmeza.core.github

import com.elmeza.core.model.ArtifactKind
import com.elmeza.core.model.Asset
import com.elmeza.core.model.Release
import com.elmeza.core.model.RepoCommit
import com.elmeza.core.model.RepoRef
import com.elmeza.core.network.Http
import com.elmeza.core.network.HttpEngine
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Every host (github.com, raw.githubusercontent.com, mirrors) is answered by one local server. */
class GitHubClientTest {
    private val routes = HashMap<String, MockResponse>()
    private val seen = CopyOnWriteArrayList<String>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val key = request.getHeader("X-Host") + request.path
                seen += key
                return routes[key] ?: MockResponse().setResponseCode(500)
            }
        }
        start()
    }
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url
        chain.proceed(chain.request().newBuilder().header("X-Host", url.host)
            .url(url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()).build())
    }.build()
    private var rawPrefix: String? = null
    /**
     * The config lambda reads rawPrefix, which the readme test sets before its first call.
     */
    private val github = GitHubClient(Http(HttpEngine(client))) { GitHubConfig("https://api.test", null, rawPrefix) }
    private val repo = RepoRef("o", "r")

    @After fun stop() = server.shutdown()

    private fun route(key: String, code: Int, body: String = "", location: String? = null) {
        routes[key] = MockResponse().setResponseCode(code).setBody(body).apply { location?.let { setHeader("Location", it) } }
    }

    @Test
    fun latestReleaseReadsHtmlFirst() = runBlocking {
        // A 302 to a tag page gives the tag, and the expanded-assets page lists the asset links.
        // The asset name is decoded from %20, while its URL stays encoded.
        route("github.com/o/r/releases/latest", 302, location = "https://github.com/o/r/releases/tag/v3")
        route("github.com/o/r/releases/expanded_assets/v3", 200, """<a href="/o/r/releases/download/v3/x%20y.apk">""")
        assertEquals(
            Release("v3", null, listOf(Asset("x y.apk", "https://github.com/o/r/releases/download/v3/x%20y.apk", kind = ArtifactKind.APK))),
            github.latestRelease(repo, false),
        )
        // Two requests mean the REST API was never asked.
        assertEquals(2, seen.size)
    }

    @Test
    fun latestReleaseFallsBackToRestAndPausesHtml() = runBlocking {
        route("api.test/repos/o/r/releases/latest", 200, """{"tag_name":"v2"}""")
        assertEquals("v2", github.latestRelease(repo, false).tag)
        // With no HTML routes the page answers 500, and the client falls back to REST.
        assertEquals(listOf("github.com/o/r/releases/latest", "api.test/repos/o/r/releases/latest"), seen)
        seen.clear()
        route("api.test/repos/o/r/releases/latest", 403)
        assertEquals(Release(""), github.latestRelease(repo, true))
        // After that failure the next call skips the HTML page and asks REST only. A 403 gives an
        // empty Release rather than an exception.
        assertEquals(listOf("api.test/repos/o/r/releases/latest"), seen)
        route("api.test/repos/o/r/releases/latest", 404)
        route("api.test/repos/o/r/releases?per_page=1", 200, """[{"tag_name":"v3-beta"}]""")
        assertEquals(Release(""), github.latestRelease(repo, false))
        // On a 404 for latest, false gives an empty Release, while true takes the newest entry
        // from the one-item release list.
        assertEquals("v3-beta", github.latestRelease(repo, true).tag)
    }

    @Test
    fun commitsStarsAndDigestFallbacks() = runBlocking {
        route("github.com/o/r/commits", 200, "<html>changed</html>")
        route("api.test/repos/o/r/commits?per_page=3", 200, """[{"sha":"0123456789","commit":{"message":"m"}}]""")
        // The commits page holds no commit data, so the client falls back to REST, where the sha
        // is cut to seven characters.
        assertEquals(listOf(RepoCommit("0123456", "m", null)), github.commits(repo, 3))
        route("api.test/repos/o/r/commits?per_page=3", 500)
        assertEquals(emptyList<RepoCommit>(), github.commits(repo, 3))
        route("github.com/o/r/commits", 200, """{"oid":"abcdef0123","shortMessage":"html"}""")
        // With REST now failing too, the page's oid and shortMessage give the commit.
        assertEquals(listOf(RepoCommit("abcdef0", "html", null)), github.commits(repo, 3))

        assertNull(github.stars(repo))
        route("github.com/o/r", 200, """"stargazerCount":77""")
        assertEquals(77, github.stars(repo))
        route("api.test/search/repositories?q=repo%3Ao%2Fr&per_page=100", 200, "not json")
        // A search body that isn't JSON gives an empty map, and an unrouted digest lookup gives
        // null.
        assertEquals(emptyMap<String, Int>(), github.starsFor(listOf("o/r")))
        assertNull(github.assetDigest(repo, "v1", "a.apk"))
    }

    @Test
    fun readmeTriesTheRawMirrorThenRawGitHub() = runBlocking {
        rawPrefix = "https://mirror.test/"
        route("raw.githubusercontent.com/o/r/HEAD/README.md", 200, "# direct")
        assertEquals("# direct", github.readme(repo))
        // The mirror is asked first; its 500 makes the client read raw GitHub directly.
        assertEquals("mirror.test", seen.first().substringBefore('/'))
        route("mirror.test/https://raw.githubusercontent.com/o/r/HEAD/README.md", 200, "# mirror")
        assertEquals("# mirror", github.readme(repo))
        route("mirror.test/https://raw.githubusercontent.com/o/r/HEAD/README.md", 200, " ")
        route("raw.githubusercontent.com/o/r/HEAD/README.md", 404, "nope")
        // A blank mirror body is not taken as the readme, and with the direct host at 404 the
        // result is null.
        assertNull(github.readme(repo))
    }
}
