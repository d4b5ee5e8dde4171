package com.elmeza.core.github

/** A GitHub API error with its HTTP status [code]. 403/429 means the rate limit was hit. */
class GitHubApiException(val code: Int, message: String) : Exception(message) {
    /**
     * Any 403 counts as rate limited, whatever its cause, as does 429.
     */
    val isRateLimited: Boolean get() = code == 403 || code == 429
}
