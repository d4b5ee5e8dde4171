package com.elmeza.core.model

/**
 * 一个 GitHub Release。
 *
 * @property tag    标签（如 `v1.2.0`）。
 * @property publishedAt 发布时间（可为 null）。
 * @property assets 该 Release 下的所有安装包资源。
 */
data class Release(
    val tag: String,
    val publishedAt: String? = null,
    val assets: List<Asset> = emptyList(),
)
