package com.elmeza.core.install

/**
 * A download/install job as the user sees it.
 */
data class InstallTask(
    val id: Long,
    val repo: String,
    val title: String,
    val assetName: String,
    val tag: String = "",
    val state: TaskState,
    val progress: Float = 0f,
    val speed: Long = 0L,
    val verified: Boolean? = null,
    val message: String? = null,
)
