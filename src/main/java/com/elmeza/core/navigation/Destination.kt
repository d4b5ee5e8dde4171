package com.elmeza.core.navigation

import com.elmeza.core.model.Project

/**
 * 应用内导航目的地（类型安全）。
 */
sealed interface Destination {
    /** 首页。 */
    data object Home : Destination

    /** 搜索。 */
    data object Search : Destination

    /** 更新列表。 */
    data object Updates : Destination

    /** 历史时间线。 */
    data object History : Destination

    /** 下载。 */
    data object Downloads : Destination

    /** 设置。 */
    data object Settings : Destination

    /** 详情：携带项目。 */
    data class Detail(val project: Project) : Destination

    /** 新增仓库。 */
    data object AddRepo : Destination
}
