package com.elmeza.feature.home

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.elmeza.core.github.GitHub
import com.elmeza.core.install.InstallManager
import com.elmeza.core.model.Project
import com.elmeza.core.navigation.Navigator
import com.elmeza.core.storage.StarCache
import kotlin.math.roundToInt

/** 列表顶部切换「已安装 / 全部仓库」的分页标签。 */
internal enum class HomeTab { Installed, All }

/**
 * 首页仓库列表：顶部 [HomeTabs] 切换「已安装 / 全部仓库」，[KindFilterButton] 按类型筛选，
 * 每个项目一行 [ProjectRow]。
 */
@Composable
fun HomeRoute(
    navigator: Navigator,
    projects: List<Project>,
    updateChecker: InstallManager,
    gitHub: GitHub,
    starCache: StarCache,
    modifier: Modifier = Modifier,
    skeletonCards: Boolean = true,
    didFirstUpdate: () -> Unit = {},
) {
    // Only the tab survives recreation. The filter and ranks reset.
    var tab by rememberSaveable { mutableStateOf(HomeTab.All) }
    // 以仓库全名为键：安装排名 / star 排名，供列表项展示。
    var installRanks by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var starRanks by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var kindFilter by remember { mutableStateOf(KindFilter.All) }
    // 当前标签与筛选条件下实际显示的项目。
    var shownProjects by remember { mutableStateOf(projects) }
    val installTasks by updateChecker.tasks.collectAsState()

    // Both ranks load one after the other before didFirstUpdate runs. A change to projects cancels
    // the run, so that call is skipped for it.
    LaunchedEffect(projects) {
        installRanks = updateChecker.installRanks(projects)
        starRanks = starCache.starRanks(gitHub, projects)
        didFirstUpdate()
    }
    // Until this effect runs, the unfiltered list is shown. The Installed tab stays empty until
    // installRanks has loaded.
    LaunchedEffect(projects, tab, kindFilter, installRanks) {
        shownProjects = projects.filter { project ->
            kindFilter.matches(project) &&
                (tab == HomeTab.All || project.repo.fullName in installRanks)
        }
    }

    // 没有任何项目且不显示骨架卡片时，不渲染页面。
    if (projects.isEmpty() && !skeletonCards) {
        return
    }

    Column(modifier = modifier) {
        HomeTabs(
            selected = tab,
            badge = installRanks.size.takeIf { it > 0 },
            onSelect = { tab = it },
        )
        KindFilterButton(
            filter = kindFilter,
            onSelect = { kindFilter = it },
        )
        LazyColumn {
            // LazyColumn requires unique keys, so two projects with the same fullName would crash
            // the list.
            items(shownProjects, key = { it.repo.fullName }) { project ->
                ProjectRow(
                    project = project,
                    selected = installTasks.any { it.fullName == project.repo.fullName },
                    installRank = installRanks[project.repo.fullName],
                    starRank = starRanks[project.repo.fullName],
                    onAction = {},
                )
            }
        }
    }
}

@Composable
private fun KindFilterButton(
    filter: KindFilter,
    onSelect: (KindFilter) -> Unit,
) = Unit

/** 标签栏；选中项下方的指示条随选中标签的水平中心滑动。 */
@Composable
private fun HomeTabs(
    selected: HomeTab,
    badge: Int?,
    onSelect: (HomeTab) -> Unit,
) {
    // 指示条首次定位时直接跳到位，之后才做动画。
    var positioned by remember { mutableStateOf(false) }
    // 各标签在父布局中的水平中心（px）。
    val centers = remember { mutableStateMapOf<HomeTab, Float>() }
    val indicatorX = remember { Animatable(0f) }
    // This must stay half of the 24.dp width used for the bar below.
    val indicatorHalfWidth = with(LocalDensity.current) { 12.dp.toPx() }
    val target = centers[selected]
    // The target is null until the tabs are laid out. Keying on it reruns the effect once the
    // centers arrive, and again if a label's width changes, such as when the badge appears.
    LaunchedEffect(selected, target) {
        if (target == null) return@LaunchedEffect
        if (positioned) {
            indicatorX.animateTo(target)
        } else {
            // Snapping on first placement keeps the bar from sliding in from x = 0.
            indicatorX.snapTo(target)
            positioned = true
        }
    }
    Column {
        Row {
            HomeTab.entries.forEach { tab ->
                val label = if (tab == HomeTab.Installed) "已安装" else "全部应用"
                // onGloballyPositioned sits before padding, so the recorded center uses the padded
                // width, and the tap area includes the padding too.
                Text(
                    text = if (tab == HomeTab.Installed && badge != null) "$label ($badge)" else label,
                    modifier = Modifier
                        .clickable { onSelect(tab) }
                        .onGloballyPositioned { coords ->
                            centers[tab] = coords.positionInParent().x + coords.size.width / 2f
                        }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        }
        Box(
            modifier = Modifier
                .offset { IntOffset((indicatorX.value - indicatorHalfWidth).roundToInt(), 0) }
                .size(width = 24.dp, height = 3.dp)
                .background(MaterialTheme.colorScheme.primary),
        )
    }
}

@Composable
private fun ProjectRow(
    project: Project,
    selected: Boolean,
    installRank: Int?,
    starRank: Int?,
    onAction: () -> Unit = {},
) = Unit
