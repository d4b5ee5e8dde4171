package com.elmeza.core.model

/**
 * GitHub 仓库的一次提交记录。
 * @property sha     提交 SHA。
 * @property message 提交说明。
 * @property date    提交日期（可为 null）。
 */
data class RepoCommit(
    val sha: String,
    val message: String,
    val date: String? = null,
)
