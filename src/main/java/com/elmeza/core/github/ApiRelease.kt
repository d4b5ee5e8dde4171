/*
 * Decodes one GitHub release, mapping snake_case keys to tagName and publishedAt; absent fields
 * take defaults.
 */
package com.elmeza.core.github

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiRelease(
    @SerialName("tag_name") val tagName: String = "",
    @SerialName("published_at") val publishedAt: String? = null,
    val assets: List<ApiAsset> = emptyList(),
)
