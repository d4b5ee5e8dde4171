/*
 * Downloads a file from a list of candidate URLs into a local file and can check its SHA-256
 * afterwards. download first probes every distinct URL in parallel with a small Range GET and
 * ranks them by measured throughput. If the fastest answered 206 and the file is at least
 * SEGMENT_THRESHOLD, downloadChunks preallocates the file, and worker coroutines take chunk
 * indexes from a shared queue, fetching each through fetchChunk and writeRange from a source
 * picked by pickSource. If that path fails or is not taken, downloadSingle tries each ranked
 * source in turn as one stream. Each successful path ends in verifyOnExit, whose mismatch
 * exception stops all further attempts.
 */
package com.elmeza.core.network

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 下载器：
 *  - 多源竞速探测，按实测吞吐挑选优先源；
 *  - 大文件用 HTTP Range 多线程分块；中小文件单线程流式写入；
 *  - 下载结束后校验 SHA-256，不一致删文件并抛 [DigestMismatch]；
 *  - 一致则通过 [onVerified] 回调通知调用方。
 */
class Downloader(private val engine: HttpEngine) {

    /**
     * Private subtype of IOException, so the catch blocks in download can tell a checksum failure
     * apart from network errors and rethrow it instead of trying another source.
     */
    private class DigestMismatch(message: String) : IOException(message)

    /**
     * Result of one probe: total is the file size taken from Content-Range or Content-Length (0 or
     * -1 when unknown), and ranged is true only when the server answered 206.
     */
    data class Probe(
        val url: String,
        val total: Long,
        val bytesPerSecond: Long,
        val ranged: Boolean,
    )

    /**
     * @param candidates 下载直链候选
     * @param target 写入的本地目标文件
     * @param expectedSha256 取期望的 SHA-256，没有则传 null 跳过校验
     * @param onStage 阶段变化回调（Probing/Downloading/Verifying）
     * @param onVerified 校验结束回调，参数为「是否实际做过校验」
     * @param onProgress 已写入字节数与总字节数，总数未知时为 -1
     * @return 下载完成后的目标文件
     */
    suspend fun download(
        candidates: List<String>,
        target: File,
        expectedSha256: (suspend () -> String?)? = null,
        onStage: (DownloadStage) -> Unit = {},
        onVerified: (Boolean) -> Unit = {},
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): File = withContext(Dispatchers.IO) {
        // Creates missing parent directories so the RandomAccessFile and FileOutputStream opened
        // later can create the file.
        target.parentFile?.mkdirs()

        onStage(DownloadStage.PROBING)
        // 阶段 1：探测吞吐；候选先去重，避免重复探测同一地址
        val distinctCandidates = candidates.distinct()
        // rankSources drops every URL whose probe failed; when none survive, each candidate gets a
        // zero-speed, non-ranged Probe, so canRange is false and only the single-stream loop runs,
        // surfacing the real error there.
        val probes = rankSources(distinctCandidates).ifEmpty {
            // 全部探测失败：仍用候选列表兜底（具体错误在下载阶段抛出）
            distinctCandidates.map { Probe(it, 0, 0, false) }
        }
        // Probes are sorted by descending bytesPerSecond, so this is the fastest source; probes is
        // non-empty unless candidates was empty, in which case first() throws.
        val best = probes.first()

        onStage(DownloadStage.DOWNLOADING)
        var lastError: Exception? = null
        // 只有探测确认支持 Range 且文件足够大时才走多线程分块
        val canRange = best.ranged && best.total >= SEGMENT_THRESHOLD

        // Example: best.total of 3 MiB is below the 4 MiB threshold and goes straight to the
        // single-stream loop even if ranged is true.
        if (canRange) {
            // 阶段 2：多源多线程分块
            try {
                // best.total is passed as the file length for all sources, so every source in
                // probes is assumed to serve the same file.
                downloadChunks(probes, target, best.total, onProgress)
                verifyOnExit(target, expectedSha256, onStage, onVerified)
                return@withContext target
            } catch (e: CancellationException) {
                // 协程取消不是下载失败，直接向上抛；预设了全长的半成品删掉，免得下次单源续传把它当成已下完
                target.delete()
                throw e
            } catch (e: DigestMismatch) {
                // 校验不符直接报错，不换源重下
                throw e
            } catch (e: Exception) {
                // 分块失败：删半成品，降级到阶段 3 单源流式
                target.delete()
            }
        }

        // 阶段 3：单源流式，按探测排序逐个尝试
        for (p in probes) {
            // A failed source leaves a deleted target, so the next source starts from byte 0; only
            // the first attempt can resume from a file that already existed before this call.
            try {
                downloadSingle(p.url, target, onProgress)
                verifyOnExit(target, expectedSha256, onStage, onVerified)
                return@withContext target
            } catch (e: CancellationException) {
                throw e
            } catch (e: DigestMismatch) {
                throw e
            } catch (e: Exception) {
                lastError = e
                target.delete()
            }
        }
        // lastError is null only when probes was empty and the loop never ran.
        throw lastError ?: IOException("下载失败")
    }

    // 多源竞速：并发用 GET+Range 读取前 PROBE_BYTES 字节测吞吐，读完即断，按 bytes/s 降序返回
    private suspend fun rankSources(candidates: List<String>): List<Probe> = coroutineScope {
        // Probes run concurrently on the IO dispatcher; total wall time is bounded by the slowest
        // probe, each capped by PROBE_TIMEOUT_MS.
        candidates
            .map { u -> async(Dispatchers.IO) { probe(u) } }
            .awaitAll()
            .filterNotNull()
            .sortedByDescending { it.bytesPerSecond }
    }

    /**
     * Returns null for any failure, including exceptions, a missing body, a non-2xx status or an
     * empty body, so callers only see usable probes.
     */
    private fun probe(url: String): Probe? {
        try {
            val req = Request.Builder().url(url)
                .header("Range", "bytes=0-${PROBE_BYTES - 1}")
                .build()
            // 单次请求整体超时
            val call = engine.client.newCall(req)
            // The call timeout covers the whole request including reading the body, not just the
            // connect.
            call.timeout().timeout(PROBE_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
            call.execute().use { resp ->
                val body = resp.body ?: return null
                val ranged = resp.code == 206
                return if (ranged || resp.isSuccessful) {
                    // The timer starts after the response headers arrive, so the rate reflects
                    // body transfer only.
                    val t0 = System.currentTimeMillis()
                    val bytes = ByteArray(PROBE_BYTES)
                    var read = 0
                    // 循环读取直到填满 PROBE_BYTES 或流结束：单次 read 可能只返回部分数据
                    body.byteStream().use { ins ->
                        while (read < PROBE_BYTES) {
                            val n = ins.read(bytes, read, PROBE_BYTES - read)
                            if (n <= 0) break
                            read += n
                        }
                    }
                    // Clamped to at least 1 ms so the rate division below cannot divide by zero.
                    val ms = (System.currentTimeMillis() - t0).coerceAtLeast(1)
                    if (read <= 0) return null
                    val total = if (ranged) {
                        // For a header such as "bytes 0-65535/10485760" the part after the last
                        // slash gives 10485760; an unparseable or missing header yields 0.
                        resp.header("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull() ?: 0
                    } else body.contentLength()
                    // Example: 65536 bytes read in 500 ms gives 65536 * 1000 / 500 = 131072 bytes
                    // per second.
                    Probe(url, total, read * 1000 / ms, ranged)
                } else null
            }
        } catch (e: Exception) {
        }
        return null
    }

    // 多线程分块下载：
    // - chunk 大小为 total/24，限制在 [MIN_CHUNK_BYTES, MAX_CHUNK_BYTES] 之间；
    // - 全局任务队列 + 按「在途数/速度」最低者派发，多源同时使用；
    // - 失败跨源重试（单源累计失败 MAX_FAILURES 次后排除）；
    // - 进度用 AtomicLong 累计已写字节，保证单调。
    private suspend fun downloadChunks(
        sources: List<Probe>,
        target: File,
        total: Long,
        onProgress: (written: Long, total: Long) -> Unit,
    ): Unit = coroutineScope {
        val plan = planSources(sources)
        // Example: total 100 MiB gives 100/24 ≈ 4.17 MiB, clamped to 4 MiB, so count is 25; total
        // 4 MiB gives about 170 KiB, raised to 512 KiB, so count is 8.
        val chunkSize = (total / 24).coerceIn(MIN_CHUNK_BYTES, MAX_CHUNK_BYTES)
        val count = ((total + chunkSize - 1) / chunkSize).toInt().coerceAtLeast(1)
        // Each range is inclusive; with 4 MiB chunks of 100 MiB, chunk 24 covers 96 MiB to 100 MiB
        // minus one byte, and the min keeps the last chunk inside the file.
        val ranges = (0 until count).map { i ->
            val s = i * chunkSize
            val e = minOf(total - 1, s + chunkSize - 1)
            s..e
        }
        // Shared work queue of chunk indexes, read and modified only inside synchronized(lock).
        val queue = ArrayDeque((0 until count).toList())
        val lock = Any()
        val globalWritten = AtomicLong(0) // 单调的全局已写字节 —— 进度永不回退
        val chunkDone = LongArray(count)  // 每块已写字节 —— 失败后从块内已写位置续传
        val failures = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicInteger>()
        val bytesPerSource = java.util.concurrent.ConcurrentHashMap<String, AtomicLong>()
        // 每源最近一次实测速度；没有测量时派发用首探速度
        val rates = java.util.concurrent.ConcurrentHashMap<String, Double>()
        // Number of chunks currently being fetched per source URL, updated under lock and read by
        // pickSource to spread load.
        val inFlight = java.util.concurrent.ConcurrentHashMap<String, Int>()
        Log.d("NEXTDL", "plan=${plan.size} workers=$WORKERS chunk=${chunkSize/1024}KB count=$count sources=${plan.joinToString{ "${it.url.substringAfter("//").substringBefore("/")}=${it.bytesPerSecond/1024}KB/s" }}")
        val tStart = System.currentTimeMillis()

        // Any earlier content is discarded and the file is preallocated to the full length, so
        // workers can seek to any chunk offset in any order.
        target.delete()
        RandomAccessFile(target, "rw").use { it.setLength(total) }
        // At most WORKERS workers, and never more than there are chunks; each opens its own
        // RandomAccessFile on the shared file.
        val workers = (0 until minOf(WORKERS, count)).map {
            async(Dispatchers.IO) {
                RandomAccessFile(target, "rw").use { raf ->
                    while (true) {
                        // A cancelled download, or one whose other worker failed, takes no further chunk.
                        ensureActive()
                        // Workers exit when the queue is empty; chunks are never put back, so a
                        // chunk that fails in fetchChunk ends its worker with an exception.
                        val idx = synchronized(lock) { queue.removeFirstOrNull() } ?: break
                        // 取块时即计入在途数，后续 worker 的 pickSource 能看到已选源的负载
                        val primary = synchronized(lock) {
                            val p = pickSource(plan, inFlight, rates)
                            inFlight[p.url] = (inFlight[p.url] ?: 0) + 1
                            p
                        }
                        try {
                            fetchChunk(sources, primary, raf, idx, ranges[idx], total,
                                globalWritten, chunkDone, failures, bytesPerSource, rates, onProgress)
                        } finally {
                            // finally: 失败仍 decr 防计数漂移
                            synchronized(lock) { inFlight[primary.url] = ((inFlight[primary.url] ?: 1) - 1).coerceAtLeast(0) }
                        }
                    }
                }
            }
        }
        // Inside coroutineScope, an exception in one worker cancels the others, and awaitAll
        // rethrows it to download, which then deletes the file and falls back.
        workers.awaitAll()
        // Because the file was preallocated, this only checks that nothing changed its length; it
        // does not prove every byte was written.
        if (target.length() != total) throw IOException("文件长度不对：${target.length()}/$total")
        // 分块全部完成 —— 记录各源实际送字节数
        val dur = (System.currentTimeMillis() - tStart).coerceAtLeast(1)
        Log.d("NEXTDL", "done ${total/1_048_576}MB in %.1fs (%.2fMB/s) per-source: ".format(dur/1000.0, total/1_048_576.0/(dur/1000.0)) +
            bytesPerSource.entries.joinToString { "${it.key.substringAfter("//").substringBefore("/")}=${it.value.get()/1_048_576}MB" })
    }

    // 规划参与下载的源：host 去重后保留前 MAX_PLAN_SOURCES 条，
    // 再剔除速度低于最快源 2/5 的慢源。
    internal fun planSources(sources: List<Probe>): List<Probe> {
        // sources 已由 probe 阶段按速度降序排好，这里只做 host 去重 + 取前 N
        val seen = HashSet<String>()
        // The host key is the text between the first "//" and the next "/", so several URLs on one
        // host keep only the fastest.
        val diversified = sources.filter { seen.add(it.url.substringAfter("//").substringBefore("/")) }
            .take(MAX_PLAN_SOURCES)
        val best = diversified.firstOrNull()?.bytesPerSecond ?: 0L
        // 没有可用速度时只用第一条
        if (best <= 0L) return diversified.take(1)
        // Example: best 1000 B/s gives threshold (1000 shl 1) / 5 = 400, so a 300 B/s source is
        // dropped and a 400 B/s one kept.
        val threshold = ((best shl 1) / 5L).coerceAtLeast(1L)
        val qualified = diversified.filter { it.bytesPerSecond >= threshold }
        return qualified.ifEmpty { diversified.take(1) }
    }

    // 按各源吞吐加权把第 i 块映射到一个源：累积位置 (i+0.5)/N 落在哪段就用哪源
    internal fun sourceForChunk(plan: List<Probe>, index: Int, chunkCount: Int): Probe {
        if (plan.size == 1) return plan[0]
        val totalSpeed = plan.sumOf { it.bytesPerSecond }.coerceAtLeast(1L).toDouble()
        // Example: speeds 300 and 100, 4 chunks, index 2: pos = 2.5 / 4 * 400 = 250, below the
        // first cumulative 300, so the first source is used.
        val pos = (index + 0.5) / chunkCount * totalSpeed
        var acc = 0.0
        for (p in plan) {
            acc += p.bytesPerSecond
            if (pos < acc) return p
        }
        return plan.last()
    }

    // 选派发源：用最近实测速度（无测量时退化到首次探测速度），按 (inFlight+1)/speed 最低者派发 chunk；
    // 单源直接返该源。
    private fun pickSource(plan: List<Probe>, inFlight: Map<String, Int>, rates: Map<String, Double>): Probe {
        if (plan.size == 1) return plan[0]
        var bestP = plan[0]
        var bestScore = Double.MAX_VALUE
        for (p in plan) {
            // Speeds are floored at 64 KiB/s so a zero or missing rate cannot divide by zero or
            // win only through a tiny denominator.
            val s = (rates[p.url] ?: p.bytesPerSecond.toDouble()).coerceAtLeast(64.0 * 1024)
            // Example: A at 2 MB/s with 3 in flight scores 4/2M, B at 1 MB/s with none scores
            // 1/1M, so B is chosen as the lower score.
            val score = ((inFlight[p.url] ?: 0) + 1.0) / s
            if (score < bestScore) { bestScore = score; bestP = p }
        }
        return bestP
    }

    // 抓取一个 chunk: 优先用 primary, 失败跨源重试;
    // 每轮都重算候选集, 累计失败达 MAX_FAILURES 的源被排除.
    private suspend fun fetchChunk(
        sources: List<Probe>,
        primary: Probe,
        raf: RandomAccessFile,
        idx: Int,
        range: LongRange,
        total: Long,
        globalWritten: AtomicLong,
        chunkDone: LongArray,
        failures: java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicInteger>,
        bytesPerSource: java.util.concurrent.ConcurrentHashMap<String, AtomicLong>,
        rates: java.util.concurrent.ConcurrentHashMap<String, Double>,
        onProgress: (Long, Long) -> Unit,
    ) {
        val chunkLength = range.last - range.first + 1
        var lastErr: Exception? = null
        // Example: with 3 sources there are 6 attempts; a ranked list of 3 is cycled as primary,
        // second, third, primary, second, third.
        for (attempt in 0 until sources.size * MAX_ROUNDS_PER_SOURCE) {
            if (chunkDone[idx] >= chunkLength) return // 已全部写完,无需再拉
            // 活源 = 未因累计失败被排除的源; 全部被排除时退回使用全部源
            val active = sources.filter { (failures[it.url]?.get() ?: 0) < MAX_FAILURES }
                .ifEmpty { sources }
            // primary 排首, 其余按 sources 顺序; `% size` 轮换免卡同源
            val ranked = listOf(primary) + active.filter { it.url != primary.url }
            val src = ranked[attempt % ranked.size]
            // chunkDone[idx] holds the bytes already written for this chunk, so a retry requests
            // only the remainder and does not count those bytes twice in globalWritten.
            val written = chunkDone[idx]
            try {
                // Note that sources here is the full probe list, so retries can reach sources that
                // planSources left out.
                writeRange(src.url, raf, range.first + written, range.last, total, globalWritten, onProgress, idx, chunkDone, bytesPerSource, rates)
                if (chunkDone[idx] >= chunkLength) return
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                lastErr = e
                // 累计失败计数，达上限后该源在候选集中被排除
                failures.computeIfAbsent(src.url) { java.util.concurrent.atomic.AtomicInteger() }.incrementAndGet()
            }
        }
        // Reached when every attempt failed or ended without filling the chunk; lastErr is null
        // only if the last attempts returned short without an exception.
        throw lastErr ?: IOException("分块下载失败")
    }

    // Range 拉取 [from,to] 并写入对应位置；响应必须从所求位置开始，
    // 同时累计全局已写字节、该块已写字节与各源送字节数。
    @Throws(IOException::class)
    private suspend fun writeRange(
        url: String,
        raf: RandomAccessFile,
        from: Long,
        to: Long,
        total: Long,
        globalWritten: AtomicLong,
        onProgress: (Long, Long) -> Unit,
        idx: Int,
        chunkDone: LongArray,
        bytesPerSource: java.util.concurrent.ConcurrentHashMap<String, AtomicLong>,
        rates: java.util.concurrent.ConcurrentHashMap<String, Double>? = null,
    ) {
        // 不在块内重试，失败交由 fetchChunk 换源
        val req = Request.Builder().url(url)
            .header("Range", "bytes=$from-$to").build()
        engine.client.newCall(req).execute().use { resp ->
            if (resp.code != 206) throw IOException("分块失败：HTTP ${resp.code}")
            // 核对 Content-Range 起点，与请求不符则报错
            val cr = resp.header("Content-Range").orEmpty()
            val s = cr.substringAfter("bytes ").substringBefore("-").trim().toLongOrNull()
            // The start offset is checked only when Content-Range parses; a missing or malformed
            // header is accepted.
            if (s != null && s != from) throw IOException("分段起点不符：请求 $from，返回 $s")
            val body = resp.body ?: throw IOException("分块响应为空")
            val attemptStart = System.currentTimeMillis()
            var pos = from
            var attemptBytes = 0L
            body.byteStream().use { ins ->
                val buf = ByteArray(BUFFER_BYTES)
                while (true) {
                    // A paused or cancelled task stops here, at the next read.
                    coroutineContext.ensureActive()
                    // The loop reads until end of stream and does not stop at to, relying on the
                    // server returning exactly the requested range.
                    val n = ins.read(buf)
                    if (n == -1) break
                    // seek 与 write 在同一锁内完成
                    synchronized(raf) { raf.seek(pos); raf.write(buf, 0, n) }
                    pos += n
                    // Updated per read so a failed attempt leaves an exact resume offset for
                    // fetchChunk; a chunk is handled by one worker at a time.
                    chunkDone[idx] += n
                    bytesPerSource.computeIfAbsent(url) { AtomicLong() }.addAndGet(n.toLong())
                    attemptBytes += n
                    // globalWritten only grows, so progress never moves backwards across retries
                    // or workers.
                    onProgress(globalWritten.addAndGet(n.toLong()), total)
                }
            }
            // 记录本次请求的实测速度，供 pickSource 派发
            if (attemptBytes > 0 && rates != null) {
                val elapsed = (System.currentTimeMillis() - attemptStart).coerceAtLeast(1)
                // Example: 2 MB in 500 ms stores 4,000,000 bytes per second; this replaces the
                // probe speed in pickSource for this URL.
                rates[url] = attemptBytes * 1000.0 / elapsed
            }
        }
    }

    // 单源流式下载：目标已有内容时按 Range 续传；服务端不返回 206 时覆盖重下
    private suspend fun downloadSingle(
        url: String,
        target: File,
        onProgress: (Long, Long) -> Unit,
    ) {
        // A non-empty file left from an earlier run is resumed by requesting only the bytes after
        // its current length.
        var resumeFrom = if (target.exists()) target.length() else 0L
        val req = Request.Builder().url(url).apply {
            if (resumeFrom > 0) header("Range", "bytes=$resumeFrom-")
        }.build()

        engine.client.newCall(req).execute().use { resp ->
            if (resp.code == 416 && resumeFrom > 0) {
                onProgress(resumeFrom, resumeFrom)
                return
            }
            // A 200 reply to a Range request is not partial, so the file is reopened without
            // append and overwritten from the start.
            val isPartial = resp.code == 206 && resumeFrom > 0
            if (!isPartial && !resp.isSuccessful) throw IOException("下载失败：HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("下载失败：响应为空")
            val contentLength = body.contentLength()
            var downloaded = if (isPartial) resumeFrom else 0L
            // Example: 3 MB on disk and a 206 body of 7 MB gives total 10 MB with progress
            // starting at 3 MB; unknown length gives -1.
            val total = if (contentLength > 0) downloaded + contentLength else -1L
            onProgress(downloaded, total)

            java.io.FileOutputStream(target, /*append*/ isPartial).use { out ->
                body.byteStream().use { input ->
                    val buf = ByteArray(BUFFER_BYTES)
                    while (true) {
                        coroutineContext.ensureActive()
                        val n = input.read(buf)
                        if (n == -1) break
                        out.write(buf, 0, n)
                        downloaded += n
                        onProgress(downloaded, total)
                    }
                }
            }
        }
    }

    /**
     * The expected hash is fetched lazily, only after the bytes are on disk; a null, blank value
     * or missing file skips the check and reports false.
     */
    internal suspend fun verifyOnExit(
        target: File,
        expectedSha256: (suspend () -> String?)?,
        onStage: (DownloadStage) -> Unit,
        onVerified: (Boolean) -> Unit,
    ) {
        val expected = expectedSha256?.invoke()
        if (expected.isNullOrBlank() || !target.exists()) { onVerified(false); return }
        onStage(DownloadStage.VERIFYING)
        val actual = sha256Of(target)
        // Comparison ignores case because sha256Of produces lowercase hex while the expected value
        // may be uppercase.
        if (actual.equals(expected, ignoreCase = true)) {
            onVerified(true)
        } else {
            // The file is deleted before throwing, so a mismatching file never remains at target.
            target.delete()
            // Only the first 12 hex characters of each digest go into the message.
            throw DigestMismatch("校验失败：SHA-256 不符（期望 ${expected.take(12)}…，实际 ${actual.take(12)}…）")
        }
    }

    @Throws(FileNotFoundException::class)
    internal fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { ins ->
            val buf = ByteArray(BUFFER_BYTES); var n: Int
            while (ins.read(buf).also { n = it } != -1) digest.update(buf, 0, n)
        }
        // Each byte is formatted as two lowercase hex digits, giving a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * SEGMENT_THRESHOLD equals MAX_CHUNK_BYTES, and MIN_CHUNK_BYTES sets the smallest chunk, so a
     * file at the threshold splits into 8 chunks.
     */
    companion object {
        // 探测时读取的字节数
        private const val PROBE_BYTES = 64 * 1024
        // 单次探测请求的整体超时
        private const val PROBE_TIMEOUT_MS = 6000L
        private const val BUFFER_BYTES = 256 * 1024
        // 文件不小于此大小且支持 Range 时才走多线程分块
        private const val SEGMENT_THRESHOLD = 4L * 1024 * 1024
        private const val MIN_CHUNK_BYTES = 512L * 1024
        private const val MAX_CHUNK_BYTES = 4L * 1024 * 1024
        // 并发 worker 数上限
        private const val WORKERS = 12
        // 参与分块下载的源数上限
        private const val MAX_PLAN_SOURCES = 5
        // 单块重试轮数 = 源数 × 此值
        private const val MAX_ROUNDS_PER_SOURCE = 2
        // 单源累计失败达此值即在候选集中排除
        private const val MAX_FAILURES = 3
    }
}
