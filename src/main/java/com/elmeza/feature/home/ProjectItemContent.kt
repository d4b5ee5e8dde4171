/*
 * Renders one row of the project list by index as a ProjectRow. Tab, started flag and star map are
 * read from Compose state on each call, so a change to any of them updates the row.
 */
package com.elmeza.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elmeza.core.model.Project
import com.elmeza.core.navigation.Destination
import com.elmeza.core.navigation.Navigator

private class ProjectItemContent(
    private val items: List<Project>,
    private val navigator: Navigator,
    private val tab: MutableState<HomeTab>,
    private val started: MutableState<Boolean>,
    private val stars: MutableState<Map<String, Int>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // Only the ranking tab shows a position number.
        val rank = if (tab.value == HomeTab.RANK) index + 1 else null
        ProjectRow(
            p,
            started.value,
            rank,
            stars.value[p.repo],
            { navigator.push(Destination.Detail(p)) },
        )
    }
}
