/*
 * Serializable record linking an installed package to its repo, release tag and version.
 */
package com.elmeza.core.model

import kotlinx.serialization.Serializable

@Serializable
data class InstalledApp(
    val packageName: String,
    val repo: String,
    val tag: String,
    val versionName: String,
    val versionCode: Long,
    val installedAt: Long,
)
