/*
 * Decodes a commit's sha and optional detail, which is null when the JSON omits it.
 */
package com.elmeza.core.github

import kotlinx.serialization.Serializable

@Serializable
data class ApiCommit(
    val sha: String = "",
    val commit: ApiCommitDetail? = null,
)
