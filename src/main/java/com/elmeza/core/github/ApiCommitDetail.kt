/*
 * Deserializable commit detail; a missing message becomes empty and a missing author becomes null.
 */
package com.elmeza.core.github

import kotlinx.serialization.Serializable

@Serializable
data class ApiCommitDetail(val message: String = "", val author: ApiCommitAuthor? = null)
