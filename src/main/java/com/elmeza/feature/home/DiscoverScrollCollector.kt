/*
 * Decides from each list layout update whether the discover list needs more items, and calls
 * loadMoreDiscover with its held state, scope, client and catalog when it does. Each emission is
 * checked on its own, with nothing remembered between calls.
 */
package com.elmeza.feature.home

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.MutableState
import com.elmeza.core.github.GitHub
import com.elmeza.core.model.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class DiscoverScrollCollector(
    private val discover: MutableState<List<Project>>,
    private val scope: CoroutineScope,
    private val discoverLoading: MutableState<Boolean>,
    private val github: GitHub,
    private val catalog: List<Project>,
) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(info: LazyListLayoutInfo) {
        val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
        val total = info.totalItemsCount
        // Loads only while some items are still off screen and the last visible index is within
        // five of the loaded count; with 20 projects loaded, reaching index 15 triggers a load.
        // With no visible items, last is -1 and this stays false unless fewer than five projects
        // are loaded.
        if (info.visibleItemsInfo.size < total && last >= discover.value.size - 5) {
            loadMoreDiscover(scope, discoverLoading, github, catalog, discover)
        }
    }
}
