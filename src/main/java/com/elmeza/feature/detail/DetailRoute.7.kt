package com.elmeza.feature.detail

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeza.core.designsystem.Hairline
import com.elmeza.core.designsystem.Ink
import com.elmeza.core.designsystem.Muted
import com.elmeza.core.designsystem.techFont
import com.elmeza.core.install.InstallManager
import com.elmeza.core.install.InstallTask
import com.elmeza.core.install.TaskState
import com.elmeza.core.model.Asset
import com.elmeza.core.model.Project
import com.elmeza.core.model.Release

// Click handlers used by the ready block.

private fun enqueueInstall(manager: InstallManager, project: Project, asset: Asset, release: Release) {
    manager.enqueue(project, asset, release.tag)
}

private fun expand(state: MutableState<Boolean>) {
    state.value = true
}

private fun selectAsset(asset: Asset, state: MutableState<Asset>) {
    state.value = asset
}

private fun copyText(context: Context, text: String) {
    copyToClipboard(context, text)
}

// Pauses a running task, resumes a paused one, otherwise starts a new install.
private fun toggleInstall(
    asset: Asset?,
    task: InstallTask?,
    manager: InstallManager,
    project: Project,
    release: Release,
) {
    // With no asset selected, the toggle does nothing.
    if (asset == null) return
    // A null task, or any state other than RUNNING or PAUSED, starts a fresh install of the
    // selected asset.
    when (task?.state) {
        // Task cannot be null here, because its state matched RUNNING, so the !! never throws.
        TaskState.RUNNING -> manager.pause(task!!.id)
        TaskState.PAUSED -> manager.resume(task!!.id)
        else -> manager.enqueue(project, asset, release.tag)
    }
}

private fun cancelInstall(manager: InstallManager, task: InstallTask) {
    manager.cancel(task.id)
}

private fun openHomepage(context: Context, project: Project) {
    // A null homepage falls back to the repository page; an empty string is still used as is.
    openUrl(context, project.homepage ?: "https://github.com/${project.repo}")
}

private fun openReleases(context: Context, project: Project) {
    openUrl(context, "https://github.com/${project.repo}/releases")
}

private fun selectVersion(onSelectVersion: (String) -> Unit, release: Release) {
    onSelectVersion(release.tag)
}

@Composable
private fun VersionRow(
    release: Release,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The click target covers the divider as well as the row.
    Column(Modifier.clickable(onClick = onClick)) {
        Hairline()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the tag take the leftover width and ellipsize, so the date and label
            // are not pushed off the row.
            Text(
                release.tag,
                modifier = Modifier.weight(1f),
                color = if (selected) Ink else Muted,
                fontSize = 12.sp,
                fontFamily = techFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Shows only the first ten characters of publishedAt; a null timestamp shows an empty
            // string.
            Text(
                release.publishedAt?.take(10) ?: "",
                color = Muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (selected) {
                Spacer(Modifier.width(10.dp))
                Text(
                    "当前",
                    color = Ink,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
