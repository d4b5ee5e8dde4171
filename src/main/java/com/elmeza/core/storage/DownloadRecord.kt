package com.elmeza.core.storage

import kotlinx.serialization.Serializable

/** A locally recorded download (a file the user saved). */
@Serializable
data class DownloadRecord(
    val repo: String,
    val fileName: String,
    val url: String,
    val savedPath: String? = null,
    val timestamp: Long,
    val size: Long = 0L,
)
