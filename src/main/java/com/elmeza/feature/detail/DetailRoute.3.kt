package com.elmeza.feature.detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeza.core.designsystem.Ink
import com.elmeza.core.designsystem.Monogram
import com.elmeza.core.designsystem.Muted
import com.elmeza.core.designsystem.TechFont
import com.elmeza.core.designsystem.TopBar
import com.elmeza.core.designsystem.TopBarLabel
import com.elmeza.core.github.GitHub
import com.elmeza.core.install.InstallManager
import com.elmeza.core.install.InstallTask
import com.elmeza.core.model.Project
import com.elmeza.core.model.Release
import com.elmeza.core.model.RepoCommit
import com.elmeza.core.model.label
import com.elmeza.core.navigation.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun TitleRow(project: Project) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier) {
        Monogram(title = project.title, size = 56.dp)
        Spacer(modifier = Modifier.width(16.dp))
        Column {
            Text(
                text = project.title,
                color = Ink,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = project.repo,
                color = Muted,
                fontSize = 11.sp,
                fontFamily = TechFont,
                letterSpacing = 0.5.sp,
            )
        }
    }
}

@Composable
private fun SummaryText(project: Project) {
    Text(
        text = project.summary,
        color = Muted,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * The detail state must be DetailState.Ready. If no loaded release matches the selected tag, the
 * fallback casts it and throws a ClassCastException for any other state.
 */
@Composable
private fun ReadyContent(
    detail: DetailState,
    project: Project,
    selectedTagState: MutableState<String>,
    isDownloadingState: MutableState<Boolean>,
    isInstallingState: MutableState<Boolean>,
    scope: CoroutineScope,
    releasesState: MutableState<List<Release>>,
    hub: GitHub,
    commitsState: MutableState<List<RepoCommit>?>,
    isLoadingCommitsState: MutableState<Boolean>,
    navigator: Navigator,
    manager: InstallManager,
    onAction: (String) -> Unit,
    installTasksState: State<List<InstallTask>>,
) {
    // Falls back to the ready state's release when no loaded release matches the selected tag.
    val displayedRelease = releases(releasesState).find { it.tag == selectedTag(selectedTagState) }
        ?: (detail as DetailState.Ready).release
    // The active task is the first install task whose repo equals this project's repo, and it is
    // null when none matches. The full task list is still passed alongside it.
    ReadyBlock(
        project = project,
        release = displayedRelease,
        releases = releases(releasesState),
        selectedTag = selectedTag(selectedTagState),
        onPick = { newTag: String ->
            setSelectedTag(selectedTagState, newTag)
        },
        expanded = isDownloading(isDownloadingState),
        installing = isInstalling(isInstallingState),
        onInstall = {
            if (!isDownloading(isDownloadingState) && !isInstalling(isInstallingState)) {
                // The flag is set before the coroutine is launched so that a second tap arriving
                // before the install work starts fails the guard above and is ignored. Releases
                // and the downloading flag are left to DetailInstallAction.
                setInstalling(isInstallingState, true)
                scope.launch {
                    DetailInstallAction(
                        project = project,
                        hub = hub,
                        releasesState = releasesState,
                        isDownloadingState = isDownloadingState,
                        isInstallingState = isInstallingState,
                    )
                }
            }
        },
        commits = commits(commitsState),
        loadingCommits = isLoadingCommits(isLoadingCommitsState),
        onLoadCommits = {
            if (commits(commitsState) == null && !isLoadingCommits(isLoadingCommitsState)) {
                // The loading flag is raised before launching so that repeated requests start only
                // one fetch. A null list means nothing has been loaded yet, so an empty result
                // still counts as loaded and is not fetched again.
                setLoadingCommits(isLoadingCommitsState, true)
                scope.launch {
                    DetailCommitsAction(project, hub, commitsState, isLoadingCommitsState)
                }
            }
        },
        navigator = navigator,
        installManager = manager,
        onAction = onAction,
        activeTask = installTasks(installTasksState).find { it.repo == project.repo },
        tasks = installTasks(installTasksState),
    )
}

private fun toggleMenu(state: MutableState<Boolean>) {
    // This reads the current value and writes its negation, so each call flips the menu state.
    setMenuOpen(state, !isMenuOpen(state))
}

@Composable
private fun DetailTopBar(project: Project, navigator: Navigator) {
    TopBar(
        leading = { navigator.pop() },
    ) {
        CopyMenu(project)
        Spacer(modifier = Modifier.width(14.dp))
        TopBarLabel(project.kind.label)
    }
}
