package com.elmeza.feature.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import com.elmeza.core.designsystem.PaperSurface
import com.elmeza.core.github.GitHub
import com.elmeza.core.install.InstallManager
import com.elmeza.core.install.TaskState
import com.elmeza.core.model.Project
import com.elmeza.core.navigation.Navigator
import com.elmeza.core.storage.StarCache
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Collections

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
    var drawerOpen by remember { mutableStateOf(false) }
    var tab by remember { mutableStateOf(HomeTab.RANK) }
    var stars by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var previousStars by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var kindFilter by remember { mutableStateOf(KindFilter.ALL) }
    var discover by remember { mutableStateOf<List<Project>>(emptyList()) }
    var tabsVisible by remember { mutableStateOf(true) }
    // Only hold the intro while it should be visible.
    var introVisible by
        remember { mutableStateOf(playIntro) }

    // Staggered row reveal starts once the intro is gone.
    var started by remember { mutableStateOf(!playIntro) }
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
        // API first; repos the API didn't return still need a count, so a fallback fetcher supplies them.
        val missing = catalog.filter { cached[it.repo] == null }
        // A stale snapshot that already covers every catalog repo is saved back as fresh without
        // any network call.
        if (missing.isEmpty()) {
            starCache.save(cached, true)
            return@LaunchedEffect
        }
        // Several launched children write counts into this map, so writes go through a
        // synchronized wrapper.
        val fetched = Collections.synchronizedMap(mutableMapOf<String, Int>())
        for ((repo, count) in github.starsFor(missing.map { it.repo })) {
            // A zero or negative count is treated as missing, which sends that repo on to the HTML
            // fallback.
            if (count > 0) fetched[repo] = count
        }
        if (fetched.isNotEmpty()) stars = cached + fetched
        // Fallback fetcher for anything still 0, throttled to 6 at a time and bounded by a timeout.
        val stillMissing = missing.filter { (fetched[it.repo] ?: 0) <= 0 }
        if (stillMissing.isNotEmpty()) {
            // Six permits cap the fallback at six concurrent profile fetches, however many repos
            // are still missing.
            val sem = Semaphore(6)
            // When the timeout hits, unfinished children are cancelled, but counts already written
            // to fetched are kept and merged below.
            withTimeoutOrNull(STAR_HTML_TIMEOUT_MS) {
                stillMissing.map { p ->
                    launch {
                        sem.withPermit {
                            val count = github.starCountFromHtmlProfile(p.repo)
                            if (count > 0) fetched[p.repo] = count
                        }
                    }
                }.joinAll()
            }
        }
        // Fetched keys all come from repos missing in cached, so the size grows only when a
        // fetcher added a count; e.g. 30 cached plus 4 fetched gives 34 and the shown stars
        // update, while 0 fetched keeps cached as it is.
        val merged = (cached + fetched).let { if (it.size > cached.size) { stars = it; it } else cached }
        // Only mark fresh when the fetchers covered at least half of the missing repos.
        starCache.save(merged, fetched.size * 2 >= missing.size)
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
    var discoverLoading by remember { mutableStateOf(false) }

    // Start a page load, guarded so it can't stampede.
    fun loadMoreDiscover() {
        if (discoverLoading) return
        // The flag is set before launching, so a second call in the same frame returns early.
        discoverLoading = true
        scope.launch {
            try {
                discover = discover + DiscoverFeed.next(github, catalog, 20)
            } finally {
                // Cleared even on failure or cancellation, so a later scroll can retry the page.
                discoverLoading = false
            }
        }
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
                val base = projects(tab, catalog, stars, previousStars)
                base.filter { kindFilter.matches(it) }
            }
        }

    PaperSurface(modifier) {
        HomeScaffold(
            listState = listState,
            projects = shown,
            onOpenApp = { p -> if (p.repo.isNotEmpty()) navigator.openApp(p.repo) },
            onOpenPalian = { p -> p.appUrl.takeIf { it.isNotEmpty() }?.let(navigator::openAppUrl) },
            onCheckUpdate = { p ->
                if (p.repo.isNotEmpty()) {
                    // Manual reinstall of a tracked app: replaceIfInstalled keeps a same-version
                    // download from being deduped.
                    navigator.track(p.repo)
                    navigator.install(p.repo, replaceIfInstalled = true)
                }
            },
            // Opens the project detail, by repo or else by app URL.
            onTrack = { p ->
                if (p.repo.isNotEmpty()) navigator.openProject(p.repo) else p.appUrl
                    .takeIf { it.isNotEmpty() }
                    ?.let(navigator::openProject)
            },
            tab = tab,
            onTabChange = { tab = it },
            onDrawer = { drawerOpen = true },
            stars = stars,
            kindFilter = kindFilter,
            onKindFilter = { kindFilter = it },
            tabsVisible = tabsVisible,
            activeInstalls = activeInstalls,
            started = started,
            discoverLoading = discoverLoading,
        )
    }

    // Back closes the drawer instead of exiting the app.
    BackHandler(enabled = drawerOpen) { drawerOpen = false }
}

/** The rows driving the Home list: RANK = the top HOME_TOP_COUNT by stars; WATCH = the rest.
 *  Falls back to the seed data until any star count is known. */
private fun projects(tab: HomeTab, catalog: List<Project>, stars: Map<String, Int>, previousStars: Map<String, Int>): List<Project> {
    val hydrated = hydrateSignal(catalog, stars, previousStars)
    // Seed data is shown until at least one project has a positive star count.
    val source = if (hydrated.any { it.stars > 0 }) hydrated else SeedData.projects
    val ranked = rankByStars(source)
    return when (tab) {
        HomeTab.DISCOVER -> ranked.take(HOME_TOP_COUNT)
        HomeTab.RANK -> ranked.take(HOME_TOP_COUNT)
        HomeTab.WATCH -> ranked.drop(HOME_TOP_COUNT)
    }
}

// Size of the ranked top band.
private const val HOME_TOP_COUNT = 20

// Upper bound on the per-repo HTML star fallback; after it we keep whatever we have and cache it.
private const val STAR_HTML_TIMEOUT_MS = 30_000L
