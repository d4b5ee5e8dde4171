/*
 * Decodes one asset's JSON via kotlinx.serialization; defaults let missing keys decode, and
 * downloadUrl reads browser_download_url.
 */
package com.elmeza.core.github

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiAsset(
    val name: String = "",
    val size: Long = 0L,
    @SerialName("browser_download_url") val downloadUrl: String = "",
    val digest: String? = null,
)
