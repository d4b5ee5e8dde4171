package com.elmeza.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp

import com.elmeza.core.model.Project
import com.elmeza.core.navigation.Destination
import com.elmeza.core.navigation.Navigator
import com.elmeza.feature.detail.DetailRoute
import com.elmeza.feature.downloads.DownloadsRoute
import com.elmeza.feature.downloads.HistoryRoute
import com.elmeza.feature.downloads.UpdatesRoute
import com.elmeza.feature.home.AddRepoRoute
import com.elmeza.feature.home.HomeRoute
import com.elmeza.feature.search.SearchRoute
import com.elmeza.feature.settings.SettingsRoute

/**
 * The app's tiny navigator. Renders every entry in the back stack and shows only
 * the top one — the rest sit at zero size with [clipToBounds], so only one screen
 * is drawn at a time.
 *
 * Every sibling screen stays composed in the tree (so its state / scroll survives)
 * but contributes zero pixels, while visually only one shows.
 *
 * Entries are keyed by index, so an identical sibling (e.g. pushing Search twice)
 * still gets a fresh instance instead of sharing state.
 */
@Composable
fun AppRoot(graph: AppGraph) {
    // Held with plain remember, so the stack lasts only as long as this composition; unlike
    // introPlayed it is not put in saved state.
    val stack = remember { NavStack() }
    // Whether the home intro has already played. Kept in rememberSaveable so it
    // survives navigation and configuration changes, and flipped only when Home
    // reports the intro finished. Default (fresh first launch) plays it once.
    var introPlayed by rememberSaveable { mutableStateOf(false) }
    // The merged catalog = built-ins + user-added sources.
    val manual by graph.manualSources.items.collectAsState()
    // Recomputed only when the built-in list or the manual sources change. Built-ins come first,
    // then user-added ones in their own order, and nothing is deduplicated.
    val catalog = remember(graph.builtin, manual) { graph.builtin + manual }
    // Enabled only while there is something to pop, so back on the last remaining screen goes to
    // the system's default handling instead.
    BackHandler(enabled = stack.canGoBack) { stack.pop() }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        stack.entries.forEachIndexed { index, dest ->
            key(index) {
                // Only the last entry fills the screen. With an empty stack the loop renders
                // nothing at all.
                val display = if (index == stack.entries.lastIndex) {
                    // Top screen: fill the screen.
                    Modifier.fillMaxSize()
                } else {
                    // Hidden sibling: zero layout size + clipped → draws nothing,
                    // yet its slot stays alive.
                    Modifier.size(0.dp).clipToBounds()
                }
                Box(display) {
                    // The callback flips introPlayed once, which every screen shares, so Home
                    // receives playIntro = false from then on.
                    Screen(dest, stack, graph, catalog, introPlayed) { introPlayed = true }
                }
            }
        }
    }
}

/**
 * Maps a destination to its screen, handing it the navigator and the
 * dependencies it needs.
 */
@Composable
private fun Screen(
    dest: Destination,
    navigator: Navigator,
    graph: AppGraph,
    catalog: List<Project>,
    introPlayed: Boolean,
    onIntroFinished: () -> Unit,
) {
    when (dest) {
        // playIntro is the inverse of introPlayed, so the intro plays only until Home reports it
        // finished.
        Destination.Home -> HomeRoute(
            navigator = navigator,
            catalog = catalog,
            installer = graph.installer,
            github = graph.github,
            starCache = graph.starCache,
            playIntro = !introPlayed,
            onIntroFinished = onIntroFinished,
        )
        is Destination.Detail -> DetailRoute(
            project = dest.project,
            navigator = navigator,
            github = graph.github,
            installer = graph.installer,
            downloadUrl = { url -> graph.downloadUrl(url) },
        )
        Destination.Search -> SearchRoute(navigator = navigator, github = graph.github)
        Destination.Downloads -> DownloadsRoute(installer = graph.installer, navigator = navigator)
        Destination.Updates -> UpdatesRoute(
            navigator = navigator,
            github = graph.github,
            registry = graph.registry,
            installer = graph.installer,
        )
        Destination.History -> HistoryRoute(navigator = navigator, history = graph.downloadHistory)
        Destination.Settings -> SettingsRoute(
            navigator = navigator,
            settings = graph.settings,
            mirrorTester = graph.mirrorTester,
            github = graph.github,
        )
        Destination.AddRepo -> AddRepoRoute(navigator = navigator, github = graph.github, manual = graph.manualSources)
    }
}
