package com.elmeza.feature.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elmeza.core.designsystem.FadeIn
import com.elmeza.core.designsystem.Hairline
import com.elmeza.core.designsystem.SectionLabel
import com.elmeza.core.designsystem.ink
import com.elmeza.core.designsystem.muted
import com.elmeza.core.github.GitHub
import com.elmeza.core.install.InstallManager
import com.elmeza.core.model.Project
import com.elmeza.core.model.Release
import com.elmeza.core.model.RepoCommit
import com.elmeza.core.navigation.Navigator
import kotlinx.coroutines.CoroutineScope

@Composable
fun DetailRoute(
    project: Project,
    navigator: Navigator,
    hub: GitHub,
    manager: InstallManager,
    openUrl: (String) -> Unit,
) {
    // This scope is cancelled when the route leaves composition. It is handed to ReleasesSection
    // so its work follows the screen's lifetime.
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<DetailState>(DetailState.Loading) }
    var description by remember { mutableStateOf<String?>(null) }
    var descExpanded by remember { mutableStateOf(false) }
    var contentVisible by remember { mutableStateOf(false) }
    var releases by remember { mutableStateOf<List<Release>>(emptyList()) }
    var isRefreshing by remember { mutableStateOf(false) }
    var installing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var commits by remember { mutableStateOf<List<RepoCommit>>(emptyList()) }
    var commitsLoading by remember { mutableStateOf(false) }

    Surface {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
        ) {
            // Sits outside the scrolling column, so the top bar stays in place while the content
            // scrolls.
            DetailTopBar(project, navigator)

            // Header and summary, then the loaded details.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                Spacer(Modifier.height(24.dp))
                // All three fades share contentVisible, and their delays rise from 0 to 160 to 210
                // ms, so the header, summary and details are staggered in that order.
                FadeIn(contentVisible, delayMs = 0) { detailHeader(project) }
                // A blank summary skips its spacer too, so no empty gap is left above the
                // hairline.
                if (project.summary.isNotBlank()) {
                    Spacer(Modifier.height(18.dp))
                    FadeIn(contentVisible, delayMs = 160) { summaryBody(project) }
                }
                Spacer(Modifier.height(28.dp))
                Hairline()

                // Reading the delegated state into a local val once lets the `is` branches
                // smart-cast, which a `by` property does not allow.
                when (val current = state) {
                    DetailState.Loading -> LoadingBlock()
                    is DetailState.Failed -> FailedBlock(current.message)
                    is DetailState.Ready -> FadeIn(contentVisible, delayMs = 210) {
                        readyContent(current, project, releases, isRefreshing, installing, scope, error, hub, commits, commitsLoading, navigator, manager, openUrl)
                    }
                }

                // 简介 — trimmed to 220 characters and expandable. Only shown
                // once it has been loaded.
                description?.let { text ->
                    Spacer(Modifier.height(36.dp))
                    SectionLabel("简介")
                    Spacer(Modifier.height(8.dp))
                    // Text of at most 220 characters shows in full; longer text shows its first
                    // 220 plus "…" until expanded. A 300-character description shows 220
                    // characters and an ellipsis.
                    Text(
                        if (descExpanded) text else text.take(220) + if (text.length > 220) "…" else "",
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Uses the same 220 limit as the trim above, so the toggle appears exactly
                    // when text was cut. Keep the two thresholds equal.
                    if (text.length > 220) {
                        Text(
                            if (descExpanded) "收起" else "展开全文",
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .clickable { descExpanded = !descExpanded },
                            color = ink,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                Spacer(Modifier.height(48.dp))
            }
        }
    }
}

@Composable
private fun readyContent(
    state: DetailState.Ready,
    project: Project,
    releases: List<Release>,
    isRefreshing: Boolean,
    installing: Boolean,
    scope: CoroutineScope,
    error: String?,
    hub: GitHub,
    commits: List<RepoCommit>,
    commitsLoading: Boolean,
    navigator: Navigator,
    manager: InstallManager,
    openUrl: (String) -> Unit,
) {
    // Exactly one section shows. hasHistory picks the commit history, otherwise the releases list.
    if (state.hasHistory) {

        // Own app — its commit history.
        AppUpdatesSection(commits, state.changelogUrl, loading = commitsLoading)
    } else {

        // GitHub-release app — its releases and downloads.
        ReleasesSection(
            project = project,
            releases = releases,
            installing = installing,
            isRefreshing = isRefreshing,
            error = error,
            scope = scope,
            hub = hub,
            manager = manager,
            navigator = navigator,
            openUrl = openUrl,
        )
    }
}
