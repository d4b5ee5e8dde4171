package com.elmeza.feature.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elmeza.core.designsystem.ink
import com.elmeza.core.designsystem.muted
import com.elmeza.core.model.Project
import com.elmeza.core.model.ProjectKind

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
private fun rankedByGrowth(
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
    return (growing + topUp).take(20)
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
    return (out + leftovers).take(20)
}
