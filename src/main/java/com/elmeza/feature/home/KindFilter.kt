/*
 * Maps each filter choice to an optional project kind; ALL carries no kind.
 */
package com.elmeza.feature.home

import com.elmeza.core.model.Project
import com.elmeza.core.model.ProjectKind

enum class KindFilter(val label: String, val kind: ProjectKind?) {
    ALL("全部", null), MOBILE("手机", ProjectKind.MOBILE),
    WEB("网页", ProjectKind.WEB), DESKTOP("电脑", ProjectKind.DESKTOP);
    /**
     * A null kind matches every project.
     */
    fun matches(project: Project) = kind == null || project.kind == kind
}
