package com.elmeza.core.github

/**
 * Where GitHub API traffic is routed and which token to use. Set [apiPrefix] to use a
 * different API root instead of api.github.com.
 */
data class GitHubConfig(
    val apiPrefix: String? = null,
    val token: String? = null,
    val rawPrefix: String? = null,
) {
    /** GitHub REST API root, replaced by [apiPrefix] if one is set. */
    val apiBase: String get() = apiPrefix?.trimEnd('/')?.ifBlank { null } ?: "https://api.github.com"

}
