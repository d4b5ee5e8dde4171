/*
 * Times each enabled download source's probe URL one after another and publishes the map, then
 * clears the testing flag.
 */
package com.elmeza.feature.settings

import androidx.compose.runtime.MutableState
import com.elmeza.core.network.DownloadSources
import com.elmeza.core.network.MirrorTester

internal suspend fun runMirrorTests(
    disabled: MutableState<Set<String>>, tester: MirrorTester,
    results: MutableState<Map<String, Long?>>,
    testing: MutableState<Boolean>
) {
    val active = DownloadSources.ALL.filter { it.id !in disabled.value }
    // Disabled sources get no entry at all.
    results.value = active.map { it.id to tester.measure(DownloadSources.probeUrlFor(it)) }.toMap()
    testing.value = false
}
