/*
 * Models one repository record decoded from JSON.
 */
package com.elmeza.core.github

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so missing JSON keys decode to empty, zero or null values.
 */
@Serializable
internal data class ApiRepo(
    @SerialName("full_name") val fullName: String = "",
    val name: String = "",
    val description: String? = null,
    @SerialName("stargazers_count") val stars: Int = 0,
    val homepage: String? = null,
    val language: String? = null,
    val topics: List<String> = emptyList()
)
