/*
 * Reads releases, commits, search results, star counts and asset digests from the GitHub REST API
 * and maps the JSON into the app's models. Every URL is built from config() at call time, so a
 * changed apiBase or token applies to the next request. All requests except checkToken go through
 * get, which retries once anonymously when a token is rejected with 401. latestRelease,
 * firstRelease, releases, commits and search throw on a failed response, while starsFor and
 * assetDigest return partial results or null.
 */
package com.elmeza.core.github

import com.elmeza.core.model.Asset
import com.elmeza.core.model.Project
import com.elmeza.core.model.Release
import com.elmeza.core.model.RepoCommit
import com.elmeza.core.model.RepoRef
import com.elmeza.core.network.Http
import com.elmeza.core.network.HttpResult
import kotlinx.serialization.decodeFromString

/**
 * Entries without an owner/name slash give null, and search drops them through mapNotNull. A blank
 * homepage is turned into null both for kind inference and for the stored field.
 */
internal fun ApiRepo.toProjectOrNull(): Project? {
    if ('/' !in fullName) return null
    val kind = inferKind(language, topics, homepage?.takeIf(String::isNotBlank))
    // When name is blank, the title falls back to the part after the slash, so "owner/tool" gives
    // "tool".
    return Project(
        repo = fullName,
        kind = kind,
        title = name.ifBlank { fullName.substringAfter('/') },
        summary = description.orEmpty(),
        homepage = homepage?.takeIf(String::isNotBlank),
    )
}

internal fun ApiRelease.toRelease(): Release {
    val downloads = assets.map { asset ->
        // digest 形如 "sha256:<hex>"，只保留摘要部分。
        val sha256 = asset.digest?.substringAfter("sha256:")?.takeIf(String::isNotBlank)
        Asset(asset.name, asset.downloadUrl, asset.size, artifactKind(asset.name), sha256)
    }
    return Release(tagName, publishedAt, downloads)
}

/**
 * 经 GitHub REST API 的实现：最新发布、提交/发布列表、搜索、星数
 */
class RestGitHub(
    private val http: Http,
    /** 每次请求时取当前配置 */
    private val config: () -> GitHubConfig
) {

    suspend fun latestRelease(repo: RepoRef): Release {
        val url = "${config().apiBase}/repos/${repo.slug}/releases/latest"
        val r = get(url)
        // The latest endpoint skips prereleases, so a repo that has only prereleases also ends up
        // here.
        if (r.code == 404) throw NoRelease("${repo.slug} 没有正式版发布")
        if (!r.isSuccessful) throw GitHubApiException(r.code, "读不到 ${repo.slug} 的最新发布（${r.code}）")
        return json.decodeFromString<ApiRelease>(r.body.orEmpty()).toRelease()
    }

    suspend fun firstRelease(repo: RepoRef): Release {
        // This takes whatever the list endpoint returns first, prereleases included, unlike
        // latestRelease.
        val url = "${config().apiBase}/repos/${repo.slug}/releases?per_page=1"
        val r = get(url)
        if (!r.isSuccessful) throw GitHubApiException(r.code, "读不到 ${repo.slug} 的发布列表（${r.code}）")
        // An empty list turns into NoRelease rather than an empty result.
        return json.decodeFromString<List<ApiRelease>>(r.body.orEmpty())
            .firstOrNull()?.toRelease() ?: throw NoRelease("${repo.slug} 一个发布都没有")
    }

    /** 最近 limit 条发布 */
    suspend fun releases(repo: RepoRef, limit: Int): List<Release> {
        // limit is passed straight through as per_page, and the API caps per_page at 100.
        val url = "${config().apiBase}/repos/${repo.slug}/releases?per_page=$limit"
        val r = get(url)
        if (!r.isSuccessful) throw GitHubApiException(r.code, "读不到 ${repo.slug} 的发布列表（${r.code}）")
        return json.decodeFromString<List<ApiRelease>>(r.body.orEmpty()).map { it.toRelease() }
    }

    /** 批量星数：按 20 个一组走 REST search（每组一条 repo:… 查询），
     * 返回 full_name → stars；请求失败的组不计入结果 */
    suspend fun starsFor(repos: List<String>): Map<String, Int> {
        // Returning early saves a pointless request.
        if (repos.isEmpty()) return emptyMap()
        val out = HashMap<String, Int>(repos.size)
        // For example, 45 repos form groups of 20, 20 and 5, so three requests are made.
        // per_page=100 is larger than a group, so a single page covers each group.
        repos.chunked(20).forEach { chunk ->
            val q = chunk.joinToString(" ") { "repo:$it" }
            val url = "${config().apiBase}/search/repositories?q=${java.net.URLEncoder.encode(q, "UTF-8")}&per_page=100"
            val r = get(url)
            if (!r.isSuccessful) return@forEach // 单组失败只丢这组
            // Items with a blank full_name are skipped, and a repeated name keeps the last value
            // seen.
            json.decodeFromString<ApiSearch>(r.body.orEmpty()).items
                .forEach { if (it.fullName.isNotBlank()) out[it.fullName] = it.stars }
        }
        return out
    }

    /** 该版发布里指定资产的 sha256（REST digest 字段，去掉 "sha256:" 前缀）；
     * 资产不带 digest 或请求失败返 null */
    suspend fun assetDigest(repo: RepoRef, tag: String, fileName: String): String? {
        val url = "${config().apiBase}/repos/${repo.slug}/releases/tags/$tag"
        val r = get(url)
        if (!r.isSuccessful) return null
        // The asset name must match exactly, and a missing asset gives null.
        val asset = json.decodeFromString<ApiRelease>(r.body.orEmpty()).assets
            .find { it.name == fileName } ?: return null
        return asset.digest?.substringAfter("sha256:")?.takeIf { it.isNotBlank() }
    }

    /** 默认分支最近 limit 条提交：短 sha、提交信息首行、ISO 提交时间的前 10 位（日期） */
    suspend fun commits(repo: RepoRef, limit: Int): List<RepoCommit> {
        val url = "${config().apiBase}/repos/${repo.slug}/commits?per_page=$limit"
        val r = get(url)
        if (!r.isSuccessful) throw GitHubApiException(r.code, "读不到 ${repo.slug} 的提交（${r.code}）")
        return json.decodeFromString<List<ApiCommit>>(r.body.orEmpty()).map {
            // The short sha is the first 7 characters, and the date is the first 10 characters of
            // the ISO timestamp, the YYYY-MM-DD part. A missing commit or message gives an empty
            // string.
            RepoCommit(it.sha.take(7), it.commit?.message?.lineSequence()?.firstOrNull().orEmpty(),
                it.commit?.author?.date?.take(10))
        }
    }

    /** [query] 为完整 GitHub 搜索语法（含 topic:/stars:>= 等限定）；[page] 从 1 起 */
    suspend fun search(query: String, page: Int): SearchPage {
        // URLEncoder encodes spaces as '+', which the search endpoint reads as spaces between
        // qualifiers.
        val q = java.net.URLEncoder.encode(query, "UTF-8")
        val url = "${config().apiBase}/search/repositories?q=$q&per_page=20&page=$page"
        val r = get(url)
        if (!r.isSuccessful) throw GitHubApiException(r.code, searchErrorMessage(r.code))
        val s = json.decodeFromString<ApiSearch>(r.body.orEmpty())
        // totalCount is the server's count, so it can be larger than the number of items that
        // survive toProjectOrNull.
        return SearchPage(s.totalCount, s.items.mapNotNull { it.toProjectOrNull() })
    }

    /** 校验 Token 当前是否有效；未填 Token 时不发请求返回 EMPTY。401 = 已失效 */
    suspend fun checkToken(): TokenStatus {
        if (config().token.isNullOrBlank()) return TokenStatus.EMPTY
        return try {
            // This calls http.get directly instead of get, so a 401 is not hidden by the anonymous
            // retry.
            val r = http.get("${config().apiBase}/rate_limit", headers())
            // Any thrown exception maps to UNKNOWN(-1), with -1 meaning no HTTP response came
            // back.
            when (r.code) {
                200 -> TokenStatus.VALID
                401 -> TokenStatus.INVALID
                else -> TokenStatus.UNKNOWN(r.code)
            }
        } catch (e: Exception) { TokenStatus.UNKNOWN(-1) }
    }

    /** 搜索失败原因友好化：403/429 是限流，401 是 Token 失效 */
    private fun searchErrorMessage(code: Int): String = when (code) {
        401 -> "Token 无效或已过期（HTTP 401）。去设置里检查或清空 Token"
        403, 429 -> "搜索额度用尽（匿名 10 次/分钟），稍后再试，或去设置里填 Token"
        else -> "搜索失败（HTTP $code）"
    }

    /**
     * The token is trimmed before use, and withToken = false leaves out Authorization completely.
     */
    private fun headers(withToken: Boolean = true): Map<String, String> = buildMap {
        put("Accept", "application/vnd.github+json")
        put("X-GitHub-Api-Version", "2022-11-28")
        put("User-Agent", "NextDays")
        if (withToken) config().token?.takeIf { it.isNotBlank() }?.let { put("Authorization", "Bearer ${it.trim()}") }
    }

    /** 发一次 GET；带了 Token 却被 401（失效），用匿名再试一次。
     * 只在 401 且确有 Token 时才会发第二次请求，其结果原样返回 */
    private suspend fun get(url: String): HttpResult {
        val r = http.get(url, headers())
        // For example, a stale token gets a 401, so the same URL is fetched again without
        // Authorization. A second 401 is returned as-is, with no further retry.
        if (r.code == 401 && !config().token.isNullOrBlank()) return http.get(url, headers(withToken = false))
        return r
    }
}
