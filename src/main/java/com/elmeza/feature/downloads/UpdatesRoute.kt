/*
 * Shows each app recorded in the install registry and whether GitHub has a newer release with an
 * APK this device can use, and offers an update button that hands that APK to the install queue.
 * UpdatesRoute collects the registry list and marks each repo as checking in a state map keyed by
 * repo. It then runs check for every entry, three at a time, and writes each result back into the
 * map, which recomposes the matching row. UpdateRowItem draws one map entry, and check alone
 * decides a row's final state. Whenever the registry list changes, the effect restarts and checks
 * every entry again.
 */
package com.elmeza.feature.downloads

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.statusBarsPadding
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.elmeza.core.designsystem.ActionButton
import com.elmeza.core.designsystem.FadeIn
import com.elmeza.core.designsystem.FadeOrder
import com.elmeza.core.designsystem.Hairline
import com.elmeza.core.designsystem.Monogram
import com.elmeza.core.designsystem.PaperSurface
import com.elmeza.core.designsystem.SkeletonBlock
import com.elmeza.core.designsystem.TopBar
import com.elmeza.core.designsystem.ink
import com.elmeza.core.designsystem.muted
import com.elmeza.core.github.GitHub
import com.elmeza.core.install.ApkPicker
import com.elmeza.core.install.InstallManager
import com.elmeza.core.model.Asset
import com.elmeza.core.model.InstalledApp
import com.elmeza.core.model.Project
import com.elmeza.core.model.ProjectKind
import com.elmeza.core.model.RepoRef
import com.elmeza.core.navigation.Navigator
import com.elmeza.core.storage.InstallRegistry

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Per-install timeout for a version check. After this elapses
 * the row resolves to [UpdateRow.Failed].
 */
private const val CHECK_TIMEOUT_MS = 20_000L

@Composable
fun UpdatesRoute(
    navigator: Navigator,
    github: GitHub,
    registry: InstallRegistry,
    installer: InstallManager,
    modifier: Modifier = Modifier,
) {
    // The same list keys the checking effect and feeds the lazy list, so any registry change
    // restarts every check.
    val installed by registry.items.collectAsState()
    // A snapshot state map, so writes from the check coroutines recompose the list; entries are
    // never removed, but rendering only looks up repos still present in installed.
    val rows = remember { mutableStateMapOf<String, UpdateRow>() }

    // Starts false and flips to true in an effect after the first composition, so FadeIn sees a
    // change rather than an initial true.
    var revealed by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { revealed = true }

    // Check every install for a new release: at most 3 in flight,
    // each capped by CHECK_TIMEOUT_MS.
    LaunchedEffect(installed) {
        // Seed any repo that just appeared as "checking" so the list
        // shows its shape immediately; finished checks overwrite these.
        installed.forEach { item ->
            if (rows[item.repo] == null) rows[item.repo] = UpdateRow.Checking(item)
        }
        // With seven installs, all seven async coroutines start, but only three run check at once
        // and the fourth waits for a released permit; since each check is time-bounded, a permit
        // is never held indefinitely by a stalled request.
        val gate = Semaphore(3)
        // The effect suspends until every check finishes; if the effect is cancelled by a key
        // change or by leaving composition, all child checks are cancelled with it.
        coroutineScope {
            installed.map { item ->
                async {
                    gate.withPermit { rows[item.repo] = check(github, item) }
                }
            }.awaitAll()
        }
    }

    PaperSurface(modifier) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            FadeIn(revealed, FadeOrder.BAR) {
                TopBar(onBack = navigator::pop, title = ComposableSingletonsUpdatesRouteKt.topBarTitle)
            }

            FadeIn(revealed, FadeOrder.BODY) {
                if (installed.isEmpty()) {
                    Column(Modifier.padding(horizontal = 20.dp, vertical = 24.dp)) {
                        Text(
                            "还没有通过本应用装过东西。装完之后，这里会告诉你哪些有新版本。",
                            color = muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        items(installed, key = { it.repo }) { item ->
                            val row = rows[item.repo] ?: UpdateRow.Checking(item)
                            // Builds a Project from the repo string, named by the part after the
                            // slash, so "owner/app" becomes "app".
                            UpdateRowItem(row) { latestTag, asset ->
                                installer.enqueue(
                                    Project(item.repo, ProjectKind.MOBILE, item.repo.substringAfter('/')),
                                    asset,
                                    latestTag,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun UpdateRowItem(row: UpdateRow, onInstall: (latestTag: String, asset: Asset) -> Unit) {
    // Every variant carries the app, so the name and monogram render identically in all four
    // states.
    val app = when (row) {
        is UpdateRow.Checking -> row.app
        is UpdateRow.Available -> row.app
        is UpdateRow.UpToDate -> row.app
        is UpdateRow.Failed -> row.app
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        Hairline()
        Row(
            Modifier.fillMaxWidth().padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // substringAfter returns the whole string when there is no slash.
            Monogram(app.repo.substringAfter('/'))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    app.repo.substringAfter('/'),
                    color = ink,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (row is UpdateRow.Checking) {
                    // Placeholder while the check is running.
                    SkeletonBlock(12.dp, 0.45f)
                } else {
                    // The Checking arm never runs here because the if above already handled it.
                    val sub = when (row) {
                        is UpdateRow.UpToDate -> "已是最新 ${app.tag}"
                        is UpdateRow.Failed -> row.message
                        is UpdateRow.Available -> "${app.tag} → ${row.latestTag}"
                        is UpdateRow.Checking -> ""
                    }
                    Text(sub, color = muted, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The button appears only for Available, and it passes that row's tag and asset, not
            // values recomputed at click time.
            if (row is UpdateRow.Available) {
                Spacer(Modifier.width(12.dp))
                ActionButton("更新", { onInstall(row.latestTag, row.asset) })
            }
        }
    }
}

/**
 * Is there a newer release for [app], and a compatible installable
 * asset? Always settles (bounded by [CHECK_TIMEOUT_MS]): a stalled
 * request, a bad repo, or a missing APK each resolve to a visible
 * [UpdateRow.Failed].
 */
internal suspend fun check(github: GitHub, app: InstalledApp): UpdateRow {
    // A repo string that does not parse fails at once, without a network call.
    val parsed = RepoRef.parse(app.repo) ?: return UpdateRow.Failed(app, "仓库名不合法")
    // A timeout yields null from withTimeoutOrNull, and any other exception is mapped to null, so
    // both end in the same retry-later failure.
    val release = try {
        withTimeoutOrNull(CHECK_TIMEOUT_MS) { github.latestRelease(parsed, true) }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    } ?: return UpdateRow.Failed(app, "检查失败，稍后再试")

    // A blank tag is treated as the repo having no release.
    if (release.tag.isBlank()) return UpdateRow.Failed(app, "这个仓库没有可用的发布")
    // Only an exact string match with the installed tag counts as up to date; any other tag is
    // offered as an update.
    if (release.tag == app.tag) return UpdateRow.UpToDate(app)

    // The device's supported ABIs are passed in the platform's preference order; a null result
    // means no release asset suits this device.
    val asset = ApkPicker.pick(release.assets, Build.SUPPORTED_ABIS.toList())
        ?: return UpdateRow.Failed(app, "新版本没有 APK")

    return UpdateRow.Available(app, release.tag, asset)
}
