/*
 * Tests Downloader against a MockWebServer whose dispatcher serves seeded random files by path and
 * acts on the Range header. The flags honourRange, slowRanges and failProbe change how ranged
 * requests are answered, and every Range header seen is appended to ranges so the tests can count
 * requests and check resume offsets. The tests cover candidate fallback, resuming, cancellation,
 * chunked transfer, digest checks and the ordering of download sources.
 */
package com.elmeza.core.network

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    @get:Rule val tmp = TemporaryFolder()
    private val files = HashMap<String, ByteArray>()
    /**
     * Requests are handled on server threads while the test reads the list, so a thread-safe list
     * is used; a null entry means a request without Range.
     */
    private val ranges = CopyOnWriteArrayList<String?>()
    /**
     * When false, ranged requests get the whole file with a 200, as a server without range support
     * would send.
     */
    private var honourRange = true
    /**
     * Throttles 206 bodies so a chunked run can be cancelled mid-transfer.
     */
    private var slowRanges = false
    /**
     * When true, the range "bytes=0-65535" is answered with a 500.
     */
    private var failProbe = false
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val bytes = files[request.path] ?: return MockResponse().setResponseCode(404)
                // The slow file is answered before its Range is recorded, so it adds nothing to
                // ranges.
                if (request.path == "/slow.bin") return MockResponse().setBody(Buffer().write(bytes)).throttleBody(16_384, 100, TimeUnit.MILLISECONDS)
                val range = request.getHeader("Range")
                ranges += range
                if (range == null || !honourRange) return MockResponse().setBody(Buffer().write(bytes))
                if (failProbe && range == "bytes=0-65535") return MockResponse().setResponseCode(500)
                // Takes the start offset between "=" and "-"; an offset at or past the end gets
                // 416.
                val from = range.substringAfter("=").substringBefore("-").toInt()
                if (from >= bytes.size) return MockResponse().setResponseCode(416)
                // An open end or one past the file is clamped to the last byte: "bytes=150000-" on
                // 200,000 bytes gives 150000-199999, a 50,000 byte body.
                val to = range.substringAfter("-").toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
                return MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-$to/${bytes.size}")
                    .setBody(Buffer().write(bytes, from, to - from + 1))
                    .apply { if (slowRanges) throttleBody(16_384, 100, TimeUnit.MILLISECONDS) }
            }
        }
        start()
    }
    private val downloader = Downloader(HttpEngine())

    @After fun stop() = server.shutdown()

    /**
     * Seeding Random with the size makes each file's content repeat the same way across runs.
     */
    private fun serve(path: String, size: Int) = Random(size).nextBytes(size).also { files[path] = it }
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    @Test
    fun singleStreamSkipsDeadCandidatesAndVerifies() = runBlocking {
        val bytes = serve("/a.bin", 300_000)
        val stages = mutableListOf<DownloadStage>()
        var verified: Boolean? = null
        var last = 0L to 0L
        val target = File(tmp.root, "d/a.bin")
        downloader.download(
            listOf("http://127.0.0.1:1/a.bin", server.url("/a.bin").toString(), server.url("/a.bin").toString()),
            target, { sha(bytes).uppercase() }, { stages += it }, { verified = it }, { d, t -> last = d to t },
        )
        assertArrayEquals(bytes, target.readBytes())
        assertEquals(listOf(DownloadStage.PROBING, DownloadStage.DOWNLOADING, DownloadStage.VERIFYING), stages)
        assertEquals(true, verified)
        assertEquals(300_000L to 300_000L, last)
        // With no expected digest the download still succeeds but reports unverified.
        downloader.download(listOf(server.url("/a.bin").toString()), target, { null }, onVerified = { verified = it })
        assertEquals(false, verified)
    }

    @Test
    fun resumesFromThePartialFileOrRewritesOnA200() = runBlocking {
        val bytes = serve("/b.bin", 200_000)
        val target = File(tmp.root, "b.bin").apply { writeBytes(bytes.copyOf(150_000)) }
        downloader.download(listOf(server.url("/b.bin").toString()), target)
        assertArrayEquals(bytes, target.readBytes())
        assertEquals("bytes=150000-", ranges.last())
        honourRange = false
        target.writeBytes(bytes.copyOf(10))
        downloader.download(listOf(server.url("/b.bin").toString()), target)
        assertArrayEquals(bytes, target.readBytes())
    }

    @Test
    fun cancellingStopsTheTransferAtTheNextRead() = runBlocking {
        val size = serve("/slow.bin", 400_000).size
        val target = File(tmp.root, "slow.bin")
        val started = CompletableDeferred<Unit>()
        val job = launch(Dispatchers.IO) {
            downloader.download(listOf(server.url("/slow.bin").toString()), target, onProgress = { d, _ -> if (d > 0) started.complete(Unit) })
        }
        started.await()
        job.cancelAndJoin()
        assertTrue(target.length() < size)
    }

    @Test
    fun aCancelledChunkedRunLeavesNoFullLengthFileBehind() = runBlocking {
        val bytes = serve("/big.bin", 5 * 1024 * 1024)
        val target = File(tmp.root, "big.bin")
        slowRanges = true
        val started = CompletableDeferred<Unit>()
        val job = launch(Dispatchers.IO) {
            downloader.download(listOf(server.url("/big.bin").toString()), target, onProgress = { d, _ -> if (d > 0) started.complete(Unit) })
        }
        started.await()
        job.cancelAndJoin()
        // The next run's probe fails, so it takes the single stream, which resumes from what the file holds.
        slowRanges = false
        failProbe = true
        downloader.download(listOf(server.url("/big.bin").toString()), target)
        assertArrayEquals(bytes, target.readBytes())
    }

    @Test
    fun largeFilesComeInRangedChunks() = runBlocking {
        val bytes = serve("/big.bin", 5 * 1024 * 1024 + 123)
        val target = File(tmp.root, "big.bin")
        var last = 0L
        downloader.download(listOf(server.url("/big.bin").toString()), target, { sha(bytes) }, onProgress = { d, _ -> last = d })
        assertArrayEquals(bytes, target.readBytes())
        assertEquals(bytes.size.toLong(), last)
        // the probe plus eleven 512 KiB chunks (5 MiB / 24 is under the minimum chunk size), the last one 123 bytes
        assertEquals(12, ranges.size)
        assertTrue(ranges.contains("bytes=5242880-5243002"))
    }

    @Test
    fun digestMismatchDeletesTheFileAndIsNotRetried() = runBlocking {
        files["/c2.bin"] = serve("/c.bin", 1000)
        val target = File(tmp.root, "c.bin")
        try {
            downloader.download(List(2) { server.url("/c.bin").toString() } + server.url("/c2.bin").toString(), target, { "00ff" })
            fail()
        } catch (e: IOException) {
            assertTrue(e.message, e.message!!.startsWith("校验失败：SHA-256 不符（期望 00ff…"))
        }
        assertFalse(target.exists())
        assertEquals(3, ranges.size)
        // A path not in files gets 404, which surfaces as this message.
        try { downloader.download(listOf(server.url("/none").toString()), target); fail() } catch (e: IOException) {
            assertEquals("下载失败：HTTP 404", e.message)
        }
    }

    @Test
    fun sourcesLeaveOutDisabledOnesAndPutMirrorsInFront() {
        val url = "https://github.com/o/r/releases/download/v1/a.apk"
        val all = DownloadSources.forAsset(url, emptySet())
        assertEquals(url, all.first())
        assertEquals(DownloadSources.ALL.size, all.distinct().size)
        DownloadSources.ALL.drop(1).forEachIndexed { i, s ->
            assertEquals(s.prefix + "/" + url, all[i + 1]); assertEquals(s.prefix, DownloadSources.probeUrlFor(s))
        }
        val direct = DownloadSources.ALL.first().id
        assertEquals(all.drop(1), DownloadSources.forAsset(url, setOf(direct)))
        assertEquals(all[1], DownloadSources.preferredLink(url, setOf(direct)))
        assertEquals(url, DownloadSources.preferredLink(url, DownloadSources.ALL.map { it.id }.toSet()))
    }
}
