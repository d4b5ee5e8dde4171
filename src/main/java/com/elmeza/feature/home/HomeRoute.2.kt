package com.elmeza.feature.home

import androidx.compose.runtime.MutableState
import com.elmeza.core.github.GitHub
import com.elmeza.core.model.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun emptyAction() = Unit

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readTab(state: MutableState<HomeTab>): HomeTab = state.value
internal fun readCounts(state: MutableState<Map<String, Int>>): Map<String, Int> = state.value
private fun readCountMap(state: MutableState<Map<String, Int>>): Map<String, Int> = state.value
private fun readKindFilter(state: MutableState<KindFilter>): KindFilter = state.value
internal fun readDiscover(state: MutableState<List<Project>>): List<Project> = state.value
private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
internal fun writeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readDialogOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writeDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readSheetOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writeSheetOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readIndex(state: MutableState<Int>): Int = state.value
private fun writeIndex(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * The dialog flag is cleared before onDismiss runs.
 */
internal fun onDismissAction(onDismiss: () -> Unit, setDialog: MutableState<Boolean>) {
    writeDialogOpen(setDialog, false)
    onDismiss()
}

private fun readDiscoverLoading(state: MutableState<Boolean>): Boolean = state.value
private fun writeDiscoverLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Fetches the next discovery page (falling back to a slice of the catalog when the fetch
// returns nothing) and appends the projects whose repo is not shown yet.
internal fun loadMoreDiscover(
    scope: kotlinx.coroutines.CoroutineScope,
    loadingDiscover: MutableState<Boolean>,
    hub: GitHub,
    catalog: List<Project>,
    discoverProjects: MutableState<List<Project>>,
) {
    // The flag is set before launching, so calls made while a load is pending return at once and
    // do not start a second fetch.
    if (readDiscoverLoading(loadingDiscover)) return
    writeDiscoverLoading(loadingDiscover, true)
    scope.launch {
        val fetched = hub.discover(20)
        // The page index is the number of projects shown divided by 20, e.g. 45 shown gives page
        // 2.
        val fallback = if (fetched.isNotEmpty()) fetched else discoverPage(catalog, readDiscover(discoverProjects).size / 20)
        val existing = readDiscover(discoverProjects).mapTo(HashSet<String?>(), Project::repo)
        // Set.add returns false for a repo already shown or repeated earlier in this batch, so
        // each repo is appended once; a null repo counts as one key.
        val fresh = buildList { fallback.forEach { p -> if (existing.add(p.repo)) add(p) } }
        writeDiscover(discoverProjects, (readDiscover(discoverProjects) + fresh.ifEmpty { fallback }))
        writeDiscoverLoading(loadingDiscover, false)
    }
}
