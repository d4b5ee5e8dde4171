/*
 * Decodes a commit author's date as raw text, left null when the JSON omits it.
 */
package com.elmeza.core.github

import kotlinx.serialization.Serializable

@Serializable
data class ApiCommitAuthor(
    val date: String? = null,
)
