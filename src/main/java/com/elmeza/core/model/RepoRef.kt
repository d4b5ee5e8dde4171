/*
 * Holds a GitHub owner and repository name, derives its slug and web address from them, and parses
 * loose input such as a bare slug or a full github.com link into a checked pair, returning null
 * rather than throwing.
 */
package com.elmeza.core.model

/**
 * GitHub 仓库标识（所有者 + 仓库名）。
 *
 * @property owner 仓库所有者（用户或组织）。
 * @property name  仓库名称。
 */
data class RepoRef(
    val owner: String,
    val name: String,
) {
    /** 形如 `owner/name` 的全称。 */
    val slug: String get() = "$owner/$name"

    /** GitHub 上的网页地址。 */
    val htmlUrl: String get() = "https://github.com/$slug"

    companion object {
        private val SEGMENT = Regex("[A-Za-z0-9._-]+")

        /**
         * 从多种写法解析出仓库：`owner/repo`、`github.com/owner/repo`、`https://github.com/owner/repo`。
         * 任何无法识别为合法仓库标识的输入都返回 `null`（输入校验的"失败"分支，不抛错）。
         */
        fun parse(raw: String): RepoRef? {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return null
            val path = trimmed
                .removePrefix("https://")
                .removePrefix("http://")
                .removePrefix("www.")
                .removePrefix("github.com/")
                .removeSuffix("/")
                .removeSuffix(".git")
            val parts = path.split('/').filter { it.isNotBlank() }
            // Only the first two segments count, so "a/b/tree/main" still gives owner "a" and name
            // "b".
            if (parts.size < 2) return null
            val owner = parts[0]
            val name = parts[1]
            // Each part must consist only of letters, digits, dots, underscores or hyphens.
            if (!SEGMENT.matches(owner) || !SEGMENT.matches(name)) return null
            return RepoRef(owner, name)
        }
    }
}
