package com.elmeza.core.github

import com.elmeza.core.model.Project

/**
 * 搜索结果的一页：[totalCount] 是匹配总数，[items] 是这一页的项目。
 */
data class SearchPage(
    val totalCount: Int,
    val items: List<Project>,
)
