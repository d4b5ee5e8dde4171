package com.elmeza.core.model

import kotlinx.serialization.Serializable

/**
 * Only repo, kind and title are required; missing others decode to defaults.
 */
@Serializable
data class Project(
    val repo: String,
    val kind: ProjectKind,
    val title: String,
    val summary: String = "",
    val homepage: String? = null,
    val language: String? = null,
    val channel: String = "",
)
