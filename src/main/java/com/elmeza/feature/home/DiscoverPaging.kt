package com.elmeza.feature.home

import com.elmeza.core.model.DayKey
import com.elmeza.core.model.Project
import kotlin.random.Random

// 发现列表每页大小。
internal const val DISCOVER_PAGE = 20

/**
 * Deterministic discover feed slice, derived from [catalog] alone. Page [page] (0-based) takes
 * up to [DISCOVER_PAGE] consecutive projects of a seeded shuffle of the catalog, starting at the
 * page's offset within the catalog and wrapping around. Ordering reshuffles per day (the seed
 * folds `DayKey.today()`) and per pass over the catalog.
 */
fun discoverPage(catalog: List<Project>, page: Int): List<Project> {
    // This also guards the divisions by catalog size below.
    if (catalog.isEmpty()) return emptyList()
    // Long math keeps large page numbers from overflowing Int. For example, page 3 of 50 projects
    // gives start 60, pass 1 and offset 10.
    val start = page * DISCOVER_PAGE.toLong()
    val poolIndex = start / catalog.size
    val offset = (start % catalog.size).toInt()
    // Seed combines the day and the pass over the catalog this page starts in.
    val stream = catalog.shuffled(Random((DayKey.today() * 31L) + poolIndex))
    val items = ArrayList<Project>(DISCOVER_PAGE)
    var index = 0
    // The loop stops at the catalog size, so a catalog smaller than 20 yields each project exactly
    // once.
    while (items.size < DISCOVER_PAGE && index < stream.size) {
        items.add(stream[(offset + index) % stream.size])
        index++
    }
    return items
}
