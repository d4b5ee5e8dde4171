/*
 * Describes one downloadable file, with size defaulting to zero and an optional sha256.
 */
package com.elmeza.core.model

data class Asset(
    val name: String,
    val url: String,
    val size: Long = 0,
    val kind: ArtifactKind = ArtifactKind.OTHER,
    val sha256: String? = null,
)
