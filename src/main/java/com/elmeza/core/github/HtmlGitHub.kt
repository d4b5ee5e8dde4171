/*
 * Scrapes public GitHub web pages with browser-like headers instead of calling the API, turning
 * page fragments into releases, star counts, commits and discovered projects. Each method makes
 * its own GET through Http and hands the body to the Html parsing helpers, and no state is kept
 * between calls. latestRelease needs two requests in order: the releases/latest redirect gives the
 * tag, and the tag names the expanded_assets fragment. Unreadable pages and empty parses become
 * HtmlMiss, except in stars, which returns null.
 */
package com.elmeza.core.github

import com.elmeza.core.model.Asset
import com.elmeza.core.model.Project
import com.elmeza.core.model.ProjectKind
import com.elmeza.core.model.Release
import com.elmeza.core.model.RepoCommit
import com.elmeza.core.model.RepoRef
import com.elmeza.core.network.Http
import java.net.URLDecoder

/**
 * 兜底源：不带鉴权，直接读 GitHub 网页，只能给出网页上看得见的那部分数据。
 */
class HtmlGitHub(private val http: Http) {

    /**
     * 先从 releases/latest 的跳转地址取 tag，再读该 tag 的 expanded_assets 片段取资产链接。
     */
    suspend fun latestRelease(repo: RepoRef): Release {
        // Redirects are not followed, so the response still carries the redirect target in
        // location, which is where the tag is read from.
        val page = http.get("https://github.com/${repo.slug}/releases/latest", BROWSER, followRedirects = false)
        // A 404 is reported as NoRelease rather than HtmlMiss, so callers can tell a repo without
        // releases apart from a page that failed to parse.
        if (page.code == 404) throw NoRelease("${repo.slug} 没有发布")
        val tag = Html.tagFromLocation(page.location)
            ?: throw HtmlMiss("${repo.slug} 没有 releases/latest 跳转（code=${page.code}）")
        val assets = http.get("https://github.com/${repo.slug}/releases/expanded_assets/$tag", BROWSER)
        if (!assets.isSuccessful) throw HtmlMiss("${repo.slug} 资产页不可读（code=${assets.code}）")
        // The hrefs are site-relative paths, which is why github.com is prefixed when the Asset is
        // built.
        val downloads = Html.assetLinks(assets.body.orEmpty()).map { href ->
            // 链接里的文件名是 URL 编码的，解码后作为资产名。
            val name = href.substringAfterLast('/').decode()
            // The page gives no size or digest, so those Asset fields stay at their defaults.
            Asset(name = name, url = "https://github.com" + href, kind = artifactKind(name))
        }
        return Release(tag = tag, assets = downloads)
    }

    /** 从仓库页摘出星标数；页面不可读时返回 null。 */
    suspend fun stars(repo: RepoRef): Int? {
        val page = http.get("https://github.com/${repo.slug}", BROWSER)
        if (!page.isSuccessful) return null
        return Html.starsFromRepoPage(page.body.orEmpty())
    }

    /** 解析提交页，最多取 [limit] 条；页面不可读或解析不出提交时抛 [HtmlMiss]。 */
    suspend fun commits(repo: RepoRef, limit: Int): List<RepoCommit> {
        val page = http.get("https://github.com/${repo.slug}/commits", BROWSER)
        if (!page.isSuccessful) throw HtmlMiss("提交页不可读（code=${page.code}）")
        val list = Html.commitsFromPage(page.body.orEmpty(), limit)
        if (list.isEmpty()) throw HtmlMiss("提交页结构变了，没解析出提交")
        return list
    }

    /**
     * 读话题页或热门榜（[TRENDING] 时按 [since] 取榜单），把其中的仓库卡片转成项目。
     */
    suspend fun discover(topic: String, since: String): List<Project> {
        // Only the exact string TRENDING selects the trending page, and since is used only there.
        val url = if (topic == TRENDING) "https://github.com/trending?since=$since" else "https://github.com/topics/$topic"
        val page = http.get(url, BROWSER)
        if (!page.isSuccessful) throw HtmlMiss("发现页不可读（code=${page.code}）")
        val cards = Html.repoCards(page.body.orEmpty())
        if (cards.isEmpty()) throw HtmlMiss("发现页结构变了，没解析出仓库")
        // The title is the part after the owner, so "owner/tool" becomes "tool". Every card from
        // the trending page gets ProjectKind.WEB, because "trending" is not in either list in
        // kindOfTopic.
        return cards.map { Project(it.repo, kindOfTopic(topic), it.repo.substringAfter('/'), it.summary) }
    }

    /**
     * Matching is exact and case-sensitive, and any topic not listed falls back to WEB.
     */
    private fun kindOfTopic(topic: String): ProjectKind = when (topic) {
        "android", "ios", "swift", "kotlin", "flutter", "f-droid" -> ProjectKind.MOBILE
        "windows", "macos", "linux", "rust", "golang", "command-line", "cli" -> ProjectKind.DESKTOP
        else -> ProjectKind.WEB
    }

    /**
     * A '+' in a path is a plus, so it is kept before URLDecoder, which would turn it into a space.
     * A malformed escape such as a lone '%' throws, and then the raw name is kept.
     */
    private fun String.decode(): String =
        try {
            // For example, "app+v1%20x.apk" becomes "app%2Bv1%20x.apk" and then decodes to "app+v1
            // x.apk".
            URLDecoder.decode(replace("+", "%2B"), "UTF-8")
        } catch (e: Exception) {
            this
        }

    companion object {
        /** 表示热门榜而非某个话题的特殊话题名。 */
        const val TRENDING = "trending"

        /** 模拟桌面浏览器的请求头。 */
        val BROWSER = mapOf(
            "User-Agent" to
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0 Safari/537.36",
            "Accept" to "text/html,application/xhtml+xml",
            "Accept-Language" to "zh-CN,zh;q=0.9,en;q=0.8",
        )
    }
}
