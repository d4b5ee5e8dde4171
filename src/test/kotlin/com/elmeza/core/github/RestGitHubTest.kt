/*
 * Tests RestGitHub against a MockWebServer whose queued replies answer requests in order, so each
 * reply call lines up with the next request the client sends. The config lambda reads the token
 * var, which lets a test drop or blank the token midway. requestCount then shows how many requests
 * the calls made.
 */
package com.elmeza.core.github

import com.elmeza.core.model.ArtifactKind
import com.elmeza.core.model.Asset
import com.elmeza.core.model.Release
import com.elmeza.core.model.RepoCommit
import com.elmeza.core.model.RepoRef
import com.elmeza.core.network.Http
import com.elmeza.core.network.HttpEngine
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class RestGitHubTest {
    private val server = MockWebServer().apply { start() }
    private var token: String? = "tok"
    private val rest = RestGitHub(Http(HttpEngine())) { GitHubConfig(server.url("/api/").toString(), token) }
    private val repo = RepoRef("o", "r")

    @After fun stop() = server.shutdown()

    private fun reply(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun searchMapsItemsAndFriendlyErrors() = runBlocking {
        // The item whose full_name has no slash is dropped, and a blank homepage reads as null.
        reply(200, """{"total_count":7,"items":[{"full_name":"a/b","name":"b","description":"d","homepage":"",""" +
            """"language":"Go","stargazers_count":3},{"full_name":"noslash"}]}""")
        val page = rest.search("x y", 2)
        assertEquals(7, page.totalCount)
        assertEquals(listOf("a/b"), page.items.map { it.repo })
        assertNull(page.items[0].homepage)
        // Spaces go out as '+', with twenty per page and the page number passed through.
        assertEquals("/api/search/repositories?q=x+y&per_page=20&page=2", server.takeRequest().path)
        token = null
        // Each status maps to an exception that carries the code and a message starting with the
        // given text.
        for ((code, text) in listOf(401 to "Token 无效", 403 to "搜索额度用尽", 429 to "搜索额度用尽", 500 to "搜索失败（HTTP 500）")) {
            reply(code)
            try { rest.search("x", 1); fail() } catch (e: GitHubApiException) {
                assertEquals(code, e.code); assertTrue(e.message, e.message!!.startsWith(text))
            }
        }
    }

    @Test
    fun a401WithTokenIsRetriedOnceAnonymously() = runBlocking {
        reply(401); reply(200, """{"tag_name":"v2","assets":[]}""")
        assertEquals("v2", rest.latestRelease(repo).tag)
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
        // The 401 with a token is retried once without Authorization.
        assertNull(server.takeRequest().getHeader("Authorization"))
        token = null
        reply(401)
        try { rest.latestRelease(repo); fail() } catch (e: GitHubApiException) { assertEquals(401, e.code) }
        // Without a token the 401 is not retried: two earlier requests plus this one make three.
        assertEquals(3, server.requestCount)
        reply(404)
        try { rest.latestRelease(repo); fail() } catch (_: NoRelease) {}
    }

    @Test
    fun checkTokenSeesTheFirst401() = runBlocking {
        reply(401); reply(200); reply(502)
        // checkToken takes the 401 as INVALID without retrying, so each of the three calls uses
        // one reply.
        assertEquals(TokenStatus.INVALID, rest.checkToken())
        assertEquals(TokenStatus.VALID, rest.checkToken())
        assertEquals(TokenStatus.UNKNOWN(502), rest.checkToken())
        token = " "
        // A blank token gives EMPTY without any request, so the count stays at three.
        assertEquals(TokenStatus.EMPTY, rest.checkToken())
        assertEquals(3, server.requestCount)
    }

    @Test
    fun starsForAsksInChunksOf20AndSkipsFailedChunks() = runBlocking {
        val repos = (1..25).map { "o/r$it" }
        reply(500)
        reply(200, """{"items":[{"full_name":"o/r21","stargazers_count":9},{"full_name":"","stargazers_count":1}]}""")
        // The 25 repos go out in two requests, 20 then 5. The failed first chunk adds nothing, and
        // the item with a blank full_name is skipped.
        assertEquals(mapOf("o/r21" to 9), rest.starsFor(repos))
        val first = server.takeRequest().requestUrl!!.queryParameter("q")!!
        assertEquals(repos.take(20).joinToString(" ") { "repo:$it" }, first)
        assertEquals("repo:o/r21 repo:o/r22 repo:o/r23 repo:o/r24 repo:o/r25", server.takeRequest().requestUrl!!.queryParameter("q"))
        // An empty list sends no request.
        assertEquals(emptyMap<String, Int>(), rest.starsFor(emptyList()))
        assertEquals(2, server.requestCount)
    }

    @Test
    fun assetDigestReleasesAndCommitsMapping() = runBlocking {
        val release = """{"tag_name":"v1","published_at":"2025-01-02T03:04:05Z","assets":[""" +
            """{"name":"a.apk","size":10,"browser_download_url":"http://h/a.apk","digest":"sha256:abc"},""" +
            """{"name":"b.exe","size":5,"browser_download_url":"http://h/b.exe"}]}"""
        reply(200, release); reply(200, release); reply(404)
        // The digest's algorithm prefix is stripped. An asset without a digest gives null, and a
        // 404 also gives null rather than an exception.
        assertEquals("abc", rest.assetDigest(repo, "v1", "a.apk"))
        assertNull(rest.assetDigest(repo, "v1", "b.exe"))
        assertNull(rest.assetDigest(repo, "v1", "a.apk"))
        // takeRequest returns the first of the three digest requests.
        assertEquals("/api/repos/o/r/releases/tags/v1", server.takeRequest().path)

        reply(200, "[$release]")
        assertEquals(
            listOf(Release("v1", "2025-01-02T03:04:05Z", listOf(
                Asset("a.apk", "http://h/a.apk", 10, ArtifactKind.APK, "abc"),
                Asset("b.exe", "http://h/b.exe", 5, ArtifactKind.WINDOWS, null),
            ))),
            rest.releases(repo, 5),
        )
        reply(200, """[{"sha":"0123456789","commit":{"message":"first line\nbody","author":{"date":"2025-03-06T18:20:01Z"}}},{"sha":"abc"}]""")
        // Only the message's first line is kept, with the sha cut to seven characters. A commit
        // with no commit object gets an empty message and no date.
        assertEquals(listOf(RepoCommit("0123456", "first line", "2025-03-06"), RepoCommit("abc", "", null)), rest.commits(repo, 2))
        reply(500)
        // Unlike the digest lookup, commits throws on a 500.
        try { rest.commits(repo, 2); fail() } catch (e: GitHubApiException) { assertEquals(500, e.code) }
    }
}
