package com.elmeza.feature.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Place
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elmeza.core.designsystem.DrawerItem
import com.elmeza.core.designsystem.LoadingMark
import com.elmeza.core.designsystem.SearchPill
import com.elmeza.core.model.Project
import com.elmeza.core.navigation.Destination
import com.elmeza.core.navigation.Navigator

@Composable
private fun searchPillSection(navigator: Navigator) {
    // Keyed on navigator, so SearchPill gets the same lambda across recompositions and a new one
    // only when the navigator changes.
    val openSearch = remember(navigator) {
        { navigator.push(Destination.Search) }
    }
    SearchPill("搜索 GitHub 仓库", openSearch)
}

@Composable
private fun AnimatedVisibilityScope.discoverTabs(
    projects: List<Project>,
    selectedTabState: MutableState<HomeTab>,
) {
    Column {
        Spacer(Modifier.height(18.dp))
        val tab = selectedTab(selectedTabState)
        // The discover tab shows no count badge
        val count = if (selectedTab(selectedTabState) == HomeTab.DISCOVER) null else projects.size
        // Remembered without keys, so HomeTabs receives one lambda for as long as this composable
        // stays in the composition.
        val onSelect = remember { { tab: HomeTab -> selectTab(selectedTabState, tab) } }
        HomeTabs(tab, count, onSelect)
        Spacer(Modifier.height(14.dp))
    }
}

@Suppress("CyclomaticComplexMethod")
private fun LazyListScope.projectList(
    projects: List<Project>,
    selectedTabState: MutableState<HomeTab>,
    navigator: Navigator,
    showAddRepo: MutableState<Boolean>,
    showUpdates: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
) {
    // Outside Discover, rows are keyed by repo, so those lists must hold each repo only once,
    // because Compose lazy lists reject duplicate keys.
    itemsIndexed(
        items = projects,
        // Discover results may repeat repos, so they are keyed by position
        key = { index, project ->
            if (selectedTab(selectedTabState) == HomeTab.DISCOVER) "discover-$index" else project.repo
        },
    ) { _, project ->
        ProjectRow(
            project = project,
            onClick = {
                when (selectedTab(selectedTabState)) {
                    HomeTab.PINNED -> navigator.push(Destination.RepoDetail(repo = project.repo))
                    // In Recent, an installed app opens directly through openRepo. Anything not
                    // installed goes to the repo detail page instead.
                    HomeTab.RECENT -> if (project.installed) openRepo(navigator, project) else navigator.push(Destination.RepoDetail(repo = project.repo))
                    HomeTab.DISCOVER, HomeTab.UPDATES -> navigator.push(Destination.RepoDetail(repo = project.repo))
                }
            },
            onMore = {
                when (selectedTab(selectedTabState)) {
                    // Pinned rows ignore the more action. A click on the row still opens the
                    // detail page.
                    HomeTab.PINNED -> Unit
                    HomeTab.RECENT -> openRepo(navigator, project)
                    HomeTab.DISCOVER -> showAddRepo.value = true
                    HomeTab.UPDATES -> showUpdates.value = true
                }
            },
            quiet = selectedTab(selectedTabState) != HomeTab.PINNED,
            actionIcon = when (selectedTab(selectedTabState)) {
                HomeTab.PINNED -> androidx.compose.material.icons.Icons.Rounded.Place
                HomeTab.RECENT -> androidx.compose.material.icons.Icons.Rounded.Add
                HomeTab.DISCOVER -> androidx.compose.material.icons.Icons.Rounded.Add
                HomeTab.UPDATES -> androidx.compose.material.icons.Icons.Rounded.Add
            },
            modifier = Modifier,
        )
    }
    // The spinner shows only on Discover while more results are loading. Every other case leaves
    // 40dp of space at the bottom instead.
    item(key = "footer") {
        when {
            selectedTab(selectedTabState) == HomeTab.DISCOVER && showDiscoverLoading(loadingMoreState) -> {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    LoadingMark(size = 16.dp)
                }
            }
            else -> Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
private fun ColumnScope.sideDrawerContent(
    navigator: Navigator,
    showDrawer: MutableState<Boolean>,
) {
    val onAddRepo = remember(navigator) { { openAddRepo(navigator, showDrawer) } }
    DrawerItem("添加仓库", onAddRepo)
    val onUpdates = remember(navigator) { { openUpdates(navigator, showDrawer) } }
    DrawerItem("可更新", onUpdates)
    val onDownloads = remember(navigator) { { openDownloads(navigator, showDrawer) } }
    DrawerItem("下载管理", onDownloads)
    val onQueue = remember(navigator) { { openQueue(navigator, showDrawer) } }
    DrawerItem("队列", onQueue)
    val onSettings = remember(navigator) { { openSettings(navigator, showDrawer) } }
    DrawerItem("设置", onSettings)
    // Takes up the leftover height, so the drawer items stay packed at the top.
    Spacer(Modifier.weight(1f))
}

private fun closeDrawer(showDrawer: MutableState<Boolean>) = setDrawerOpen(showDrawer, false)
