package com.elmeza.core.github

import com.elmeza.core.model.RepoCommit

/**
 * Best-effort, regex-based extraction from GitHub's HTML pages. Everything here reads
 * fragile markup.
 */
object Html {

    private val ASSET_HREF        = Regex("""href="(/[^"]+?/releases/download/[^"]+?)"""")
    private val TAG_IN_LOCATION   = Regex("""/releases/tag/([^/?#\s]+)""")
    /**
     * [^>] keeps the match inside one tag, and 300 caps how far it scans.
     */
    private val STARS_TITLE       = Regex("""repo-stars-counter-star"[^>]{0,300}?title="([\d,]+)"""")
    private val STARS_JSON        = Regex(""""stargazerCount":(\d+)""")
    private val COMMIT_DATE       = Regex(""""committedDate":"([^"]+)"""")
    /**
     * Escaped characters are consumed as pairs, so an escaped quote does not end the match.
     */
    private val COMMIT_MESSAGE    = Regex(""""shortMessage":"((?:\\.|[^"\\])*)"""")

    /**
     * The closing quote must follow the name, so deeper links such as /owner/repo/stargazers do
     * not match.
     */
    private val REPO_IN_CARD      = Regex("""href="/([A-Za-z0-9_.-]+)/([A-Za-z0-9_.-]+)"""")
    private val CARD_SUMMARY      = Regex("""<p(?:\s[^>]*)?>(.*?)</p>""", RegexOption.DOT_MATCHES_ALL)
    private val CARD_STARS        = Regex("""title="([\d,]+)"""")

    /** Top-level sections of github.com that look like "owner" but aren't repos. */
    private val RESERVED = setOf(
        "topics", "collections", "trending", "sponsors", "features", "about", "pricing",
        "login", "join", "orgs", "marketplace", "settings",
    )

    data class RepoCard(val repo: String, val summary: String, val stars: Int)

    /** Star count for a github.com repo page, or null if not found. */
    fun starsFromRepoPage(html: String): Int? {
        STARS_JSON.find(html)?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
        // Commas are removed, so a title of "1,234" gives 1234.
        STARS_TITLE.find(html)?.groupValues?.get(1)?.filter { it.isDigit() }?.toIntOrNull()?.let { return it }
        return null
    }

    /**
     * Commits from the JSON embedded in a github.com repo page, at most [limit], skipping
     * those with a blank message.
     */
    fun commitsFromPage(html: String, limit: Int): List<RepoCommit> {
        // The split drops the text before the first commit, so each block holds one commit's
        // fields.
        val raw = html.split("""{"oid":"""").drop(1).mapNotNull { block ->
            val sha = block.substringBefore('"').takeIf { it.length >= 7 } ?: return@mapNotNull null
            // The first 10 characters are the date part of an ISO-8601 timestamp.
            val date = COMMIT_DATE.find(block)?.groupValues?.get(1)?.take(10)
            val msg = COMMIT_MESSAGE.find(block)?.groupValues?.get(1)?.unescapeJson()
                ?: return@mapNotNull null
            RepoCommit(sha.take(7), msg.lineSequence().firstOrNull().orEmpty(), date)
        }
        // Filtering before take means [limit] counts only kept commits.
        return raw.filter { it.message.isNotBlank() }.take(limit)
    }

    /** Turn the `\"`, `\\`, `\n` … escapes inside a JSON string literal into plain text. */
    private fun String.unescapeJson(): String {
        val out = StringBuilder(length)
        var i = 0
        while (i < length) {
            val c = this[i]
            // A trailing lone backslash fails this check and is copied unchanged.
            if (c == '\\' && i + 1 < length) {
                when (val n = this[i + 1]) {
                    'n', 'r', 't' -> out.append(' ')   // collapsed to one line anyway
                    '"' -> out.append('"')
                    '\\' -> out.append('\\')
                    'u' -> {
                        // The end is clamped to the string length, so a short tail gives fewer
                        // than 4 characters and counts as invalid.
                        val hex = substring(i + 2, minOf(i + 6, length))
                        val code = if (hex.length == 4) hex.toIntOrNull(16) else null
                        // An invalid \u escape drops only the backslash and 'u'.
                        if (code != null) {
                            // One UTF-16 unit; a surrogate pair arrives as two escapes and rejoins
                            // here.
                            out.append(code.toChar())
                            i += 6
                        } else {
                            i += 2
                        }
                        continue
                    }
                    else -> out.append(n)
                }
                i += 2
            } else {
                out.append(c); i++
            }
        }
        return out.toString()
    }

    /** Repos from the `<article>` cards of a github.com listing page, one per repo. */
    fun repoCards(html: String): List<RepoCard> {
        val cards = html.split("<article").drop(1).mapNotNull { raw ->
            val block = raw.substringBefore("</article>")
            val m = REPO_IN_CARD.find(block) ?: return@mapNotNull null
            val owner = m.groupValues[1]; val name = m.groupValues[2]
            // Reserved sections are compared in lower case.
            if (owner.lowercase() in RESERVED || name.lowercase() in RESERVED) return@mapNotNull null

            val summary = CARD_SUMMARY.findAll(block)
                .map { it.groupValues[1].stripTags().trim() }
                .firstOrNull { it.isNotBlank() && !it.startsWith("Star ") && !it.take(40).contains("/ ") }
                .orEmpty()
                .replace(Regex("""^[A-Za-z0-9_.-]+ / [A-Za-z0-9_.-]+\s*"""), "")
                .substringBefore(" Star ").substringBefore(" Sponsor").trim()

            // A card without a star count gets 0.
            val stars = CARD_STARS.find(block)?.groupValues?.get(1)?.filter { it.isDigit() }?.toIntOrNull() ?: 0
            RepoCard("$owner/$name", summary, stars)
        }
        // For duplicate repos the first card is kept.
        return cards.distinctBy { it.repo }
    }

    /** Strip remaining HTML from a `<p>`'s inner content, leaving just text. */
    private fun String.stripTags(): String =
        Regex("""<[^>]+>""").replace(this, " ")
            .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")
            .replace(Regex("""\s+"""), " ")

    /** Release tag from a location pointing at `/releases/tag/<tag>`, or null. */
    fun tagFromLocation(location: String?): String? =
        location?.takeIf { it.isNotBlank() }?.let {
            // The tag stops at '/', '?', '#' or whitespace.
            TAG_IN_LOCATION.find(it)?.groupValues?.get(1)
        }

    /** Distinct asset paths (`/owner/repo/releases/download/tag/file`) linked from [html]. */
    fun assetLinks(html: String): List<String> =
        ASSET_HREF.findAll(html).map { it.groupValues[1] }.toList().distinct()
}
