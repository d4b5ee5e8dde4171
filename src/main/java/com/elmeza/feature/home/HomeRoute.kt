package com.elmeza.feature.home

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeza.core.designsystem.DrawerItem
import com.elmeza.core.designsystem.FadeIn
import com.elmeza.core.designsystem.LoadingMark
import com.elmeza.core.designsystem.MenuButton
import com.elmeza.core.designsystem.Monogram
import com.elmeza.core.designsystem.PaperSurface
import com.elmeza.core.designsystem.SearchPill
import com.elmeza.core.designsystem.SideDrawer
import com.elmeza.core.designsystem.StarMark
import com.elmeza.core.designsystem.StarYellow
import com.elmeza.core.designsystem.TopBar
import com.elmeza.core.designsystem.TopBarLabel
import com.elmeza.core.designsystem.ink
import com.elmeza.core.designsystem.muted
import com.elmeza.core.designsystem.techFont
import com.elmeza.core.github.GitHub
import com.elmeza.core.install.InstallManager
import com.elmeza.core.install.TaskState
import com.elmeza.core.model.Project
import com.elmeza.core.model.ProjectKind
import com.elmeza.core.model.label
import com.elmeza.core.navigation.Destination
import com.elmeza.core.navigation.Navigator
import com.elmeza.core.storage.StarCache
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Collections
import kotlin.math.roundToInt

@Composable
fun HomeRoute(
    navigator: Navigator,
    catalog: List<Project>,
    installer: InstallManager,
    github: GitHub,
    starCache: StarCache,
    modifier: Modifier = Modifier,
    playIntro: Boolean = false,
    onIntroFinished: () -> Unit = {},
) {
    val drawerState = remember { mutableStateOf(false) }
    var drawerOpen by drawerState
    // Only the tab survives recreation. The filter and stars reset.
    val tabState = rememberSaveable { mutableStateOf(HomeTab.RANK) }
    val tab by tabState
    val starsState = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var stars by starsState
    var previousStars by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val kindFilterState = remember { mutableStateOf(KindFilter.ALL) }
    val kindFilter by kindFilterState
    val discoverState = remember { mutableStateOf<List<Project>>(emptyList()) }
    val discover by discoverState
    val tabsVisibleState = remember { mutableStateOf(true) }
    var tabsVisible by tabsVisibleState
    // Only hold the intro while it should be visible.
    var introVisible by
        remember { mutableStateOf(playIntro) }

    // Staggered row reveal starts once the intro is gone.
    val startedState = remember { mutableStateOf(!playIntro) }
    var started by startedState
    var refreshTick by remember { mutableStateOf(0) }

    // Live count of running installs.
    val installTasks by installer.tasks.collectAsState()
    // Only downloads, installs and installs waiting on the user count as active.
    val activeInstalls =
        installTasks.count {
            it.state == TaskState.DOWNLOADING ||
                it.state == TaskState.INSTALLING ||
                it.state == TaskState.AWAITING_USER
        }

    // started only ever goes from false to true, once the intro has been dismissed.
    LaunchedEffect(introVisible) { if (!introVisible && !started) started = true }

    // Re-check the star snapshot every 30 minutes while the app stays open.
    LaunchedEffect(Unit) {
        // Runs for as long as HomeRoute stays in composition and is cancelled with it.
        while (true) {
            delay(30 * 60 * 1000L)
            if (starCache.isStale()) refreshTick++
        }
    }
    LaunchedEffect(catalog, refreshTick) {
        // Show the cached snapshot instantly; only hit the network if it's stale.
        val cached = starCache.current()
        previousStars = starCache.previous()
        if (cached.isNotEmpty()) stars = cached
        // Fresh? Nothing to do.
        if (!starCache.isStale()) return@LaunchedEffect
        // Cooldown after a recent attempt — avoids a retry hammer.
        if (starCache.attemptedRecently()) return@LaunchedEffect
        // The attempt is recorded before any network call, so it counts even if the fetch fails or
        // this effect is restarted.
        starCache.markAttempt()
        // A stale snapshot is refreshed for every catalog repo, so today's counts can be set
        // against yesterday's. API first; repos the API didn't return still need a count, so a
        // fallback fetcher supplies them.
        // Several launched children write counts into this map, so writes go through a
        // synchronized wrapper.
        val fetched = Collections.synchronizedMap(mutableMapOf<String, Int>())
        for ((repo, count) in github.starsFor(catalog.map { it.repo })) {
            // A zero or negative count is treated as missing, which sends that repo on to the HTML
            // fallback.
            if (count > 0) fetched[repo] = count
        }
        if (fetched.isNotEmpty()) stars = cached + fetched
        // Fallback fetcher for anything still 0, throttled to 6 at a time and bounded by a timeout.
        val stillMissing = catalog.filter { (fetched[it.repo] ?: 0) <= 0 }
        if (stillMissing.isNotEmpty()) {
            // Six permits cap the fallback at six concurrent profile fetches, however many repos
            // are still missing.
            val sem = Semaphore(6)
            // When the timeout hits, unfinished children are cancelled, but counts already written
            // to fetched are kept and merged below.
            withTimeoutOrNull(STAR_HTML_TIMEOUT_MS) {
                fetchAllStars(stillMissing, sem, github, fetched)
            }
        }
        // Fetched counts replace the cached ones; e.g. 30 cached plus 4 fetched updates those 4
        // and the shown stars, while 0 fetched keeps cached as it is.
        val merged = (cached + fetched).let { if (fetched.isNotEmpty()) { stars = it; it } else cached }
        // Only mark fresh when the fetchers covered at least half of the missing repos.
        starCache.save(merged, fetched.size * 2 >= catalog.size)
        // The first save of a day moves the last snapshot to previous, which growth compares with.
        previousStars = starCache.previous()
    }

    // The intro overlay replaces the screen until it finishes.
    if (introVisible) {
        IntroOverlay(
            onFinished = {
                introVisible = false
                onIntroFinished()
            },
        )
        // Nothing below runs during the intro, so the list state, scroll and Discover effects
        // start only after it ends.
        return
    }

    val listState = rememberLazyListState()
    // A new tab, filter or ranking (new stars, or the growth that previousStars brings later)
    // starts at the top; rows keyed by repo would otherwise keep the first row's repo in view,
    // deep inside the new list.
    LaunchedEffect(tab, kindFilter, (stars to previousStars).takeIf { tab == HomeTab.RANK }) { listState.scrollToItem(0) }
    // Hide tabs on scroll-down, reveal on scroll-up.
    LaunchedEffect(listState) {
        var lastIndex = 0
        var lastOffset = 0
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (index, offset) ->
                val scrollingDown = index > lastIndex || (index == lastIndex && offset > lastOffset)
                when {
                    // Checked first, so near the top (within 40 px of the first row) tabs always
                    // show, even on small downward moves.
                    index == 0 && offset < 40 -> tabsVisible = true
                    scrollingDown -> tabsVisible = false
                    // An unchanged position matches no branch and leaves tabsVisible as it was.
                    index < lastIndex || (index == lastIndex && offset < lastOffset) -> tabsVisible = true
                }
                lastIndex = index
                lastOffset = offset
            }
    }

    // Discover: pages of projects loaded on demand.
    val scope = rememberCoroutineScope()
    val discoverLoadingState = remember { mutableStateOf(false) }
    val discoverLoading by discoverLoadingState

    // Start a page load, guarded so it can't stampede.
    fun loadMoreDiscover() {
        loadMoreDiscover(scope, discoverLoadingState, github, catalog, discoverState)
    }

    // Kick off the first page the first time DISCOVER is opened (and whenever the catalog settles).
    LaunchedEffect(tab, catalog) {
        if (tab == HomeTab.DISCOVER && discover.isEmpty()) loadMoreDiscover()
    }
    // Load more as the list nears its end.
    LaunchedEffect(tab, listState, discover.size, catalog) {
        if (tab != HomeTab.DISCOVER) return@LaunchedEffect
        snapshotFlow { listState.layoutInfo }.collect { info ->
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: return@collect
            // Prefetch once the last visible row is within five of the end; e.g. 40 items with row
            // 35 visible triggers a load.
            if (info.totalItemsCount - last <= 5 && !discoverLoading) loadMoreDiscover()
        }
    }

    val shown =
        remember(tab, catalog, stars, previousStars, kindFilter, discover) {
            if (tab == HomeTab.DISCOVER) {
                // KIND chips still apply.
                discover.filter { kindFilter.matches(it) }
            } else {
                projects(tab, catalog, stars, previousStars).filter { kindFilter.matches(it) }
            }
        }

    PaperSurface(modifier) {
        homeRouteContent(
            listState = listState,
            items = shown,
            navigator = navigator,
            fadeVisible = startedState,
            queueCount = activeInstalls,
            kindFilter = kindFilterState,
            drawerOpen = drawerState,
            tabsVisible = tabsVisibleState,
            selectedTab = tabState,
            stars = starsState,
            discoverLoading = discoverLoadingState,
        )
    }

    // Back closes the drawer instead of exiting the app.
    BackHandler(enabled = drawerOpen) { drawerOpen = false }
}

/** The rows driving the Home list: RANK = the top HOME_TOP_COUNT by star growth, topped up by
 *  stars; CURATED = the whole catalog; DISCOVER comes from its own pages. */
private fun projects(
    tab: HomeTab,
    catalog: List<Project>,
    stars: Map<String, Int>,
    previous: Map<String, Int>,
): List<Project> = when (tab) {
    HomeTab.RANK -> rankedByGrowth(catalog, stars, previous)
    HomeTab.CURATED -> catalog
    HomeTab.DISCOVER -> emptyList()
}

/**
 * Repos whose star count grew since [previous], by growth descending, topped up
 * with the remaining repos by star count. Falls back to an interleaved list when
 * no star counts are known. At most 20 entries.
 */
internal fun rankedByGrowth(
    catalog: List<Project>,
    stars: Map<String, Int>,
    previous: Map<String, Int>,
): List<Project> {
    if (stars.isEmpty()) return paddedInterleaved(catalog)
    val growing = catalog
        .mapNotNull { p ->
            val now = stars[p.repo] ?: return@mapNotNull null
            // A repo with no earlier count never counts as growing, however many stars it has now,
            // so it can only appear in the top-up.
            val before = previous[p.repo] ?: return@mapNotNull null
            val delta = now - before
            // Zero or negative change is dropped, so a repo that lost stars is ranked only by its
            // current count.
            if (delta > 0) p to delta else null
        }
        .sortedByDescending { it.second }
        .map { it.first }
    // Keep the list full: top up with not-yet-growing repos by popularity.
    val topUp = catalog
        .filterNot { p -> growing.any { it.repo == p.repo } }
        .sortedByDescending { stars[it.repo] ?: 0 }
    return (growing + topUp).take(HOME_TOP_COUNT)
}

private fun paddedInterleaved(catalog: List<Project>): List<Project> {
    val per = 4
    val buckets = ProjectKind.entries.map { kind -> catalog.filter { it.kind == kind }.take(per) }
    val out = buildList {
        // Round i adds the i-th repo of every kind in ProjectKind order, so at most four per kind
        // lead the list before the leftovers.
        repeat(per) { i -> buckets.forEach { bucket -> bucket.getOrNull(i)?.let { add(it) } } }
    }
    // Leftovers are matched by repo and keep catalog order.
    val leftovers = catalog.filterNot { p -> out.any { it.repo == p.repo } }
    return (out + leftovers).take(HOME_TOP_COUNT)
}

// Size of the ranked top band.
private const val HOME_TOP_COUNT = 20

// Upper bound on the per-repo HTML star fallback; after it we keep whatever we have and cache it.
private const val STAR_HTML_TIMEOUT_MS = 30_000L

// Fetches the next discovery page (falling back to a slice of the catalog when the fetch
// returns nothing) and appends the projects whose repo is not shown yet.
internal fun loadMoreDiscover(
    scope: kotlinx.coroutines.CoroutineScope,
    loadingDiscover: MutableState<Boolean>,
    github: GitHub,
    catalog: List<Project>,
    discoverProjects: MutableState<List<Project>>,
) {
    // The flag is set before launching, so calls made while a load is pending return at once and
    // do not start a second fetch.
    if (loadingDiscover.value) return
    loadingDiscover.value = true
    scope.launch {
        try {
            val fetched = github.discover(DISCOVER_PAGE)
            // The page index is the number of projects shown divided by DISCOVER_PAGE, e.g. 45 shown
            // gives page 2.
            val page = if (fetched.isNotEmpty()) fetched else discoverPage(catalog, discoverProjects.value.size / DISCOVER_PAGE)
            val existing = discoverProjects.value.mapTo(HashSet<String>(), Project::repo)
            // Set.add returns false for a repo already shown or repeated earlier in this batch, so
            // each repo is appended once.
            val fresh = buildList { page.forEach { p -> if (existing.add(p.repo)) add(p) } }
            discoverProjects.value = discoverProjects.value + fresh
        } finally {
            // Cleared even on failure or cancellation, so a later scroll can retry the page.
            loadingDiscover.value = false
        }
    }
}

/** Staggered entrance delays for the top bar and the home actions. */
private const val FADE_HEADER_DELAY: Int = 0

/**
 * Actions fade in 70 ms after the header, which starts at 0. Both read the same fadeVisible flag,
 * so they always appear together, just staggered.
 */
private const val FADE_ACTIONS_DELAY: Int = 70

@Composable
internal fun homeRouteContent(
    listState: LazyListState,
    items: List<Project>,
    navigator: Navigator,
    fadeVisible: MutableState<Boolean>,
    queueCount: Int,
    kindFilter: MutableState<KindFilter>,
    drawerOpen: MutableState<Boolean>,
    tabsVisible: MutableState<Boolean>,
    selectedTab: MutableState<HomeTab>,
    stars: MutableState<Map<String, Int>>,
    discoverLoading: MutableState<Boolean>,
) {
    // SideDrawer is the last child of this Box, so it draws above the Column.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Top bar, actions and list below the status bar.
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Top bar: queue count, kind filter and the drawer trigger.
            FadeIn(visible = fadeVisible.value, delayMs = FADE_HEADER_DELAY) {
                TopBar {
                    // The label and its spacer appear only when queueCount is above zero, so with
                    // an empty queue the filter button starts the bar with no gap.
                    if (queueCount > 0) {
                        TopBarLabel(text = "队列 $queueCount")
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                    // The chosen filter is written straight into the shared state, so every reader
                    // of kindFilter recomposes.
                    KindFilterButton(kindFilter.value, { kindFilter.value = it })
                    Spacer(modifier = Modifier.width(4.dp))
                    // This only opens the drawer. Closing goes through the drawer's onDismiss.
                    MenuButton(onClick = { drawerOpen.value = true })
                }
            }
            Column(
                modifier = Modifier.padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                FadeIn(visible = fadeVisible.value, delayMs = FADE_ACTIONS_DELAY) {
                    searchPillSection(navigator)
                }
                // Expanding panel between the actions and the list.
                AnimatedVisibility(
                    visible = tabsVisible.value,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut(),
                ) {
                    tabsHeader(items, selectedTab)
                }
            }
            // Column measures children in order, so this list gets only the height left below the
            // top bar, actions and panel.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
                state = listState,
            ) {
                projectList(
                    items,
                    selectedTab,
                    navigator,
                    fadeVisible,
                    stars,
                    discoverLoading,
                )
            }
        }
        // Side drawer over the whole screen.
        SideDrawer(
            open = drawerOpen.value,
            onDismiss = { drawerOpen.value = false },
        ) { sideDrawerContent(navigator, drawerOpen) }
    }
}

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
private fun AnimatedVisibilityScope.tabsHeader(
    projects: List<Project>,
    selectedTabState: MutableState<HomeTab>,
) {
    Column {
        Spacer(Modifier.height(18.dp))
        val tab = selectedTabState.value
        // The discover tab shows no count badge
        val count = if (tab == HomeTab.DISCOVER) null else projects.size
        // Remembered without keys, so HomeTabs receives one lambda for as long as this composable
        // stays in the composition.
        val onSelect = remember { { tab: HomeTab -> selectedTabState.value = tab } }
        HomeTabs(tab, count, onSelect)
        Spacer(Modifier.height(14.dp))
    }
}

@Suppress("CyclomaticComplexMethod")
private fun LazyListScope.projectList(
    projects: List<Project>,
    selectedTabState: MutableState<HomeTab>,
    navigator: Navigator,
    started: MutableState<Boolean>,
    stars: MutableState<Map<String, Int>>,
    loadingMoreState: MutableState<Boolean>,
) {
    // Outside Discover, rows are keyed by repo, so those lists must hold each repo only once,
    // because Compose lazy lists reject duplicate keys.
    itemsIndexed(
        items = projects,
        // Discover rows are keyed by position
        key = { index, project ->
            if (selectedTabState.value == HomeTab.DISCOVER) "discover-$index" else project.repo
        },
    ) { index, p ->
        // Only the ranking tab shows a position number.
        // The rank is one-based, so the first row shows 1.
        val rank = if (selectedTabState.value == HomeTab.RANK) index + 1 else null
        // The star count stays null until fetched for this repo.
        ProjectRow(
            p,
            started.value,
            rank,
            stars.value[p.repo],
            { navigator.push(Destination.Detail(p)) },
        )
    }
    // The spinner shows only on Discover while more results are loading. Every other case leaves
    // 40dp of space at the bottom instead. It has no key: a keyed footer, first in an empty list,
    // would keep the list scrolled to itself once the first Discover page arrives.
    item {
        when {
            selectedTabState.value == HomeTab.DISCOVER && loadingMoreState.value -> {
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
    val onHistory = remember(navigator) { { openHistory(navigator, showDrawer) } }
    DrawerItem("下载管理", onHistory)
    val onQueue = remember(navigator) { { openDownloads(navigator, showDrawer) } }
    DrawerItem("队列", onQueue)
    val onSettings = remember(navigator) { { openSettings(navigator, showDrawer) } }
    DrawerItem("设置", onSettings)
    // Takes up the leftover height, so the drawer items stay packed at the top.
    Spacer(Modifier.weight(1f))
}

/**
 * The drawer flag is cleared before the push, so the drawer is already closed when this screen
 * is shown again.
 */
internal fun openAddRepo(navigator: Navigator, showDrawer: MutableState<Boolean>) { showDrawer.value = false; navigator.push(Destination.AddRepo) }

internal fun openUpdates(navigator: Navigator, showDrawer: MutableState<Boolean>) {
    showDrawer.value = false
    navigator.push(Destination.Updates)
}

internal fun openHistory(navigator: Navigator, showDrawer: MutableState<Boolean>) { showDrawer.value = false; navigator.push(Destination.History) }

internal fun openDownloads(navigator: Navigator, showDrawer: MutableState<Boolean>) {
    showDrawer.value = false
    navigator.push(Destination.Downloads)
}

internal fun openSettings(navigator: Navigator, showDrawer: MutableState<Boolean>) { showDrawer.value = false; navigator.push(Destination.Settings) }

@Composable
internal fun ProjectRow(
    project: Project,
    started: Boolean = true,
    rank: Int? = null,
    stars: Int? = null,
    onClick: () -> Unit,
) {
    Column(Modifier.clickable(onClick = onClick)) {
        HomeDividerFade(started)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (rank != null) {
                // padStart only pads and never truncates: rank 3 shows "03", 12 stays "12", and
                // 123 stays "123" within the same fixed 26dp width, which keeps the monograms
                // aligned.
                Text(rank.toString().padStart(2, '0'), Modifier.width(26.dp), fontFamily = FontFamily.Default, style = MaterialTheme.typography.labelSmall, color = muted)
                Spacer(Modifier.width(4.dp))
            }
            // The divider, monogram and stars share 140, while the summary and footer use 190 and
            // 240.
            FadeIn(started, 140) {
                Monogram(project.title)
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives this column all the leftover width, pushing the footer to the row's
            // end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                FadeIn(started, 140) { projectRowTitle(project, stars) }
                // A blank summary adds no line at all, so the 3dp gap does not leave an empty
                // space under the stars.
                if (project.summary.isNotBlank()) {
                    FadeIn(started, 190) { projectRowSummary(project) }
                }
            }
            Spacer(Modifier.width(12.dp))
            FadeIn(started, 240) { projectRowKind(project) }
        }
    }
}

// Separator above each row, faded in with the row's content.
@Composable
private fun HomeDividerFade(started: Boolean) {
    FadeIn(started, 140, content = homeHairline)
}

@Composable
private fun projectRowTitle(p: Project, stars: Int?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight without fill lets a long title shrink and ellipsize so the star count stays
        // visible, while a short title keeps its own width and the stars sit right after it.
        Text(
            p.title,
            modifier = Modifier.weight(1f, fill = false),
            color = ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium,
        )
        // A null or non-positive count hides the spacers too, so the title carries no trailing
        // gap.
        if (stars != null && stars > 0) {
            Spacer(Modifier.width(8.dp))
            StarMark(size = 11.dp)
            Spacer(Modifier.width(4.dp))
            Text(
                "$stars",
                color = StarYellow,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun projectRowSummary(p: Project) {
    Text(
        p.summary,
        color = muted,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun projectRowKind(p: Project) {
    Text(p.kind.label, color = muted, style = MaterialTheme.typography.labelSmall)
}

/** Compact `kind ▾` control; tapping it opens a dropdown menu of kinds beneath it. */
@Composable
private fun KindFilterButton(selected: KindFilter, onSelect: (KindFilter) -> Unit) {
    // Open state lives only in this composition and starts closed whenever the button re-enters
    // it.
    val expanded = remember { mutableStateOf(false) }
    var open by expanded
    // The Box is the anchor the menu opens beneath; the menu is not part of the Row's layout.
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier =
            Modifier
                .clickable { open = true }
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(selected.label, color = ink, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.width(4.dp))
            Text("\u25be", color = muted, style = MaterialTheme.typography.labelSmall)
        }
        // Dismissing by tapping outside or pressing back closes the menu without calling onSelect,
        // so the filter stays unchanged.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Items follow the declaration order of KindFilter; the selected one is marked only by
            // colour.
            KindFilterMenuItems(selected, onSelect, expanded)
        }
    }
}

// Menu entries of the kind filter dropdown; picking one selects it and closes the menu.
@Composable
private fun ColumnScope.KindFilterMenuItems(
    selected: KindFilter,
    onSelect: (KindFilter) -> Unit,
    expanded: MutableState<Boolean>,
) {
    KindFilter.entries.forEach { option ->
        DropdownMenuItem(
            text = {
                Text(
                    text = option.label,
                    color = if (option == selected) ink else muted,
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
            onClick = {
                onSelect(option)
                expanded.value = false
            },
        )
    }
}

// Row of home tabs with an animated indicator under the selected one.
@Composable
@Suppress("FunctionName")
private fun HomeTabs(tab: HomeTab, count: Int?, onSelect: (HomeTab) -> Unit) {
    // Center x of each tab in Row coordinates; empty until the first layout pass reports
    // positions.
    val positions = remember { mutableStateMapOf<HomeTab, Float>() }
    val underline = remember { Animatable(0f) }
    var initialized by remember { mutableStateOf(false) }

    val density = LocalDensity.current
    // Half of the 22dp indicator width.
    val halfIndicatorPx = with(density) { 11.dp.toPx() }

    val selectedX = positions[tab]
    // Keyed on both values so a new target or the first snap restarts the effect.
    LaunchedEffect(selectedX, initialized) {
        // Nothing to move to before the selected tab has been measured.
        val target = selectedX ?: return@LaunchedEffect
        if (!initialized) {
            // Snap on first placement so the indicator doesn't slide in from 0.
            underline.snapTo(target)
            // This restarts the effect, which then animates to the same target and so doesn't
            // move.
            initialized = true
        } else {
            underline.animateTo(target, tween(240, easing = FastOutSlowInEasing))
        }
    }

    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HomeTab.entries.forEach { t ->
                val selected = t == tab
                // The underline Box below starts at the same x as this Row, so Row-relative
                // centers apply to it directly.
                Column(
                    modifier = Modifier
                        .clickable { onSelect(t) }
                        .onGloballyPositioned { coords ->
                            positions[t] = coords.positionInParent().x + coords.size.width / 2f
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        t.label,
                        color = if (selected) ink else muted,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(9.dp))
                }
            }
            // Pushes the count to the end of the row.
            Spacer(Modifier.weight(1f))
            if (count != null) {
                Text(
                    count.toString(),
                    color = muted,
                    fontFamily = techFont,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp),
        ) {
            Box(
                modifier = Modifier
                    .offset {
                        // Read in the layout phase, so each animation frame skips recomposition.
                        // Example: center 120px at density 2 gives 120 - 22 = 98px.
                        IntOffset((underline.value - halfIndicatorPx).roundToInt(), 0)
                    }
                    .width(22.dp)
                    .height(2.dp)
                    .background(ink),
            )
        }
    }
    }
}
