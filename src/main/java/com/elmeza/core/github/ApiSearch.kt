/*
 * Holds a search result: a total count plus the decoded repository records.
 */
package com.elmeza.core.github

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ApiSearch(
    @SerialName("total_count") val totalCount: Int = 0,
    val items: List<ApiRepo> = emptyList()
)
