package com.elmeza.feature.detail

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeza.core.designsystem.ActionButton
import com.elmeza.core.designsystem.SectionLabel
import com.elmeza.core.designsystem.ink
import com.elmeza.core.designsystem.muted
import com.elmeza.core.designsystem.sizeLabel
import com.elmeza.core.designsystem.speedLabel
import com.elmeza.core.install.ApkPicker
import com.elmeza.core.install.InstallManager
import com.elmeza.core.install.InstallTask
import com.elmeza.core.install.TaskState
import com.elmeza.core.model.ArtifactKind
import com.elmeza.core.model.Asset
import com.elmeza.core.model.Project
import com.elmeza.core.model.ProjectKind
import com.elmeza.core.model.Release
import com.elmeza.core.model.inferredKind
import com.elmeza.core.navigation.Navigator
import kotlinx.coroutines.launch

@Composable
fun DetailRoute(
    detail: Project?,
    tasks: List<InstallTask>,
    navigator: Navigator,
    installer: InstallManager,
    downloadUrl: (String) -> String,
    onRefresh: (String) -> Unit = {},
) {
    // The project is remembered per repo, so a new detail object for the same repo is ignored
    // until the repo changes. A null detail renders nothing.
    val project = remember(detail?.repo) { detail } ?: return
    val scope = rememberCoroutineScope()
    val versionsState = remember { mutableStateOf<List<Release>>(emptyList()) }
    val versionsLoaded = remember { mutableStateOf(false) }
    val loadingVersions = remember { mutableStateOf(false) }
    val selectedTag = remember { mutableStateOf("") }
    val commits = remember { mutableStateOf<List<com.elmeza.core.model.RepoCommit>?>(null) }
    val loadingCommits = remember { mutableStateOf(false) }

    // Before versions are loaded, selectedTag is empty and matches no release, so this falls back
    // to latestUpload(project). The fallback is also used when the chosen tag is missing from the
    // fetched list.
    fun release(): Release = versionsState.value.firstOrNull { it.tag == selectedTag.value }
        ?: latestUpload(project)

    val release = release()
    // The task is matched on the project's assetName, not on the picked APK. Button state follows
    // that task even if another asset is picked.
    val task = tasks.firstOrNull {
        it.repo == project.repo && it.assetName == project.assetName
    }

    ReadyBlock(
        project = project,
        release = release,
        releases = versionsState.value,
        selectedTag = selectedTag.value,
        onSelectTag = { selectedTag.value = it },
        versionsLoaded = versionsLoaded.value,
        loadingVersions = loadingVersions.value,
        onLoadVersions = {
            loadingVersions.value = true
            scope.launch {
                // A failed fetch becomes an empty list and still marks versions as loaded. The
                // section then shows "没有历史版本" and offers no retry.
                val list = runCatching { Gitea.releases(0, project.repo) }.getOrDefault(emptyList())
                versionsState.value = list
                versionsLoaded.value = true
                // The tag is set only if none is chosen yet. It prefers the project's
                // downloadSourceTag, then the tag of the release shown when the load was tapped,
                // so the list highlights what the user already sees.
                if (selectedTag.value.isBlank()) {
                    selectedTag.value = project.downloadSourceTag ?: release.tag.orEmpty()
                }
                loadingVersions.value = false
            }
        },
        commits = commits.value,
        loadingCommits = loadingCommits.value,
        onLoadCommits = {
            loadingCommits.value = true
            scope.launch {
                // On failure, commits stays null. The load button then reappears, which allows a
                // retry.
                runCatching { Gitea.commits(0, project.repo) }
                    .onSuccess { commits.value = it }
                loadingCommits.value = false
            }
        },
        navigator = navigator,
        installer = installer,
        downloadUrl = downloadUrl,
        task = task,
        tasks = tasks,
    )
}

@Composable
private fun ReadyBlock(
    project: Project,
    release: Release,
    releases: List<Release>,
    selectedTag: String,
    onSelectTag: (String) -> Unit,
    versionsLoaded: Boolean,
    loadingVersions: Boolean,
    onLoadVersions: () -> Unit,
    commits: List<com.elmeza.core.model.RepoCommit>?,
    loadingCommits: Boolean,
    onLoadCommits: () -> Unit,
    navigator: Navigator,
    installer: InstallManager,
    downloadUrl: (String) -> String,
    task: InstallTask?,
    tasks: List<InstallTask>,
) {
    val context = LocalContext.current
    // This is recomputed only when the release changes. The device ABIs are passed in the order
    // Build.SUPPORTED_ABIS reports them.
    val picked = remember(release) { ApkPicker.pick(release.assets, Build.SUPPORTED_ABIS.toList()) }
    // Keyed on release, so switching versions clears the desktop selection and collapses the full
    // APK list.
    val selected = remember(release) { mutableStateOf<Asset?>(null) }
    val allArtifacts = remember(release) { mutableStateOf(false) }
    // Any APK makes the release a mobile one; without assets the project's own kind is used.
    val kind = when {
        release.assets.any { it.kind == ArtifactKind.APK } -> ProjectKind.MOBILE
        release.assets.isEmpty() -> project.kind
        else -> release.inferredKind()
    }

    Column(modifier = Modifier.padding(top = 20.dp)) {
        MetaRow("当前版本", release.tag.ifBlank { "—" })
        // Keeps the first ten characters, which is the date part when publishedAt is an ISO-8601
        // timestamp. A null value shows "—".
        MetaRow("发布时间", release.publishedAt?.take(10) ?: "—")
        if (project.channel.isNotBlank()) MetaRow("安装渠道", project.channel)

        Spacer(Modifier.height(24.dp))

        when (kind) {
            ProjectKind.MOBILE -> {
                SectionLabel("产物")
                Spacer(Modifier.height(10.dp))
                val apks = release.assets.filter { it.kind == ArtifactKind.APK }
                if (apks.isEmpty()) {
                    Text(
                        text = "这次发布里没有 APK，可能是分片包或还没上传。",
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // When collapsed, only the picked APK is listed. If picked is null, no row
                    // appears here.
                    if (allArtifacts.value) {
                        apks.forEach { asset ->
                            AssetRow(
                                asset = asset,
                                selected = asset == picked,
                                badge = if (asset == picked) "推荐" else null,
                                onClick = {
                                    installAsset(
                                        installer = installer,
                                        project = project,
                                        asset = asset,
                                        release = release,
                                    )
                                },
                            )
                        }
                    } else {
                        picked?.let { asset ->
                            AssetRow(
                                asset = asset,
                                selected = true,
                                badge = "推荐",
                                onClick = {
                                    installAsset(
                                        installer = installer,
                                        project = project,
                                        asset = asset,
                                        release = release,
                                    )
                                },
                            )
                        }
                        // The expand link appears only with two or more APKs. With one, the
                        // collapsed view already covers it when it is the picked one.
                        if (apks.size > 1) {
                            Text(
                                text = "查看全部 ${apks.size} 个产物",
                                color = muted,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier
                                    .padding(vertical = 10.dp)
                                    .clickable { allArtifacts.value = true },
                            )
                        }
                    }
                }
            }
            ProjectKind.DESKTOP -> {
                SectionLabel("产物")
                Spacer(Modifier.height(10.dp))
                val desktop = release.assets.filter { it.kind != ArtifactKind.APK }
                if (desktop.isEmpty()) {
                    Text(
                        text = "没有可展示的桌面产物。",
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // At most ten desktop assets are listed. A tap only selects a row and shows
                    // its QR code and link.
                    desktop.take(10).forEach { asset ->
                        AssetRow(
                            asset = asset,
                            selected = asset == selected.value,
                            onClick = { selected.value = asset },
                        )
                    }
                    // Nothing below the list is shown until a row is selected. downloadUrl turns
                    // the asset's url into the full address that the QR code and copy button
                    // share.
                    selected.value?.let { asset ->
                        val fullUrl = downloadUrl(asset.url)
                        Spacer(Modifier.height(22.dp))
                        Row(verticalAlignment = Alignment.Top) {
                            QrCode(fullUrl)
                            Spacer(Modifier.width(18.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "手机扫一扫，把这个文件带走",
                                    color = ink,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    text = fullUrl,
                                    color = muted,
                                    fontSize = 10.sp,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Spacer(Modifier.height(14.dp))
                                ActionButton(
                                    text = "复制链接",
                                    onClick = { copyToClipboard(context, fullUrl) },
                                    primary = false,
                                )
                            }
                        }
                    }
                }
            }
            ProjectKind.WEB -> {
                SectionLabel("产物")
                Spacer(Modifier.height(10.dp))
                val web = release.assets.filter { it.kind != ArtifactKind.APK }
                // With no non-APK assets, two source archives built from the tag are offered
                // instead. Otherwise the list is capped at ten.
                val archives = if (web.isEmpty()) sourceArchives(project, release.tag) else web.take(10)
                archives.forEach { asset ->
                    val active = tasks.firstOrNull {
                        it.repo == project.repo && it.assetName == asset.name &&
                            it.state != TaskState.DONE && it.state != TaskState.FAILED
                    }
                    // States not listed, such as AWAITING_USER, fall through to "处理中".
                    val status = when {
                        active == null -> null
                        active.state == TaskState.PROBING -> "测速中"
                        // progress is a fraction that truncates toward zero. For example, 0.437 ×
                        // 100 = 43.7, shown as "下载中 43%".
                        active.state == TaskState.DOWNLOADING -> "下载中 " + (active.progress * 100).toInt() + "%"
                        active.state == TaskState.VERIFYING -> "校验中"
                        active.state == TaskState.PAUSED -> "已暂停"
                        active.state == TaskState.INSTALLING -> "安装中"
                        else -> "处理中"
                    }
                    AssetRow(
                        asset = asset,
                        selected = false,
                        subtitle = status,
                        onClick = {
                            installAsset(
                                installer = installer,
                                project = project,
                                asset = asset,
                                release = release,
                            )
                        },
                    )
                }
            }
        }

        Spacer(Modifier.height(28.dp))

        // For WEB, a non-blank tag counts as a payload because sourceArchives can build downloads
        // from it. For MOBILE, only a picked APK counts.
        val hasPayload = when (kind) {
            ProjectKind.MOBILE -> picked != null
            ProjectKind.DESKTOP -> release.assets.isNotEmpty()
            ProjectKind.WEB -> release.assets.isNotEmpty() || !release.tag.isNullOrBlank()
        }
        when (kind) {
            ProjectKind.MOBILE -> {
                // The button is disabled while installing or awaiting user consent, so a second
                // tap cannot start a new install over it. PAUSED stays enabled and is labelled
                // "继续下载".
                val canInstall = picked != null &&
                    task?.state != TaskState.INSTALLING &&
                    task?.state != TaskState.AWAITING_USER
                ActionButton(
                    text = actionLabel(picked != null, task),
                    onClick = {
                        picked?.let { asset ->
                            installAsset(
                                installer = installer,
                                project = project,
                                asset = asset,
                                release = release,
                            )
                        }
                    },
                    primary = true,
                    enabled = canInstall,
                )
                // The speed line is shown only while downloading, and only when speedLabel returns
                // a non-empty text.
                if (task?.state == TaskState.DOWNLOADING) {
                    val speed = speedLabel(task.speed)
                    if (speed.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = speed,
                            color = muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // Cancel is offered only while paused.
                if (task?.state == TaskState.PAUSED) {
                    Spacer(Modifier.height(10.dp))
                    ActionButton(text = "取消", onClick = { cancelTask(installer, task) }, primary = false)
                }
            }
            ProjectKind.DESKTOP -> {
                ActionButton(
                    text = "在浏览器查看",
                    onClick = { openInBrowser(context, project) },
                    primary = false,
                )
            }
            ProjectKind.WEB -> {
                ActionButton(
                    text = "在浏览器打开",
                    onClick = { openInBrowser(context, project) },
                    primary = true,
                )
            }
        }

        // The background note appears only when there is something to download.
        if (hasPayload) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "切至后台仍会继续下载",
                color = muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // A failed task shows its message. A null message yields an empty line under the spacer.
        if (task?.state == TaskState.FAILED) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = task.message.orEmpty(),
                color = muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(36.dp))
        // There are three states: not yet loaded (the load button, disabled while loading), loaded
        // but empty, and the list.
        if (!versionsLoaded) {
            ActionButton(
                text = if (loadingVersions) "读取中…" else "查询所有版本",
                onClick = onLoadVersions,
                primary = false,
                enabled = !loadingVersions,
            )
        } else if (releases.isEmpty()) {
            Text(
                text = "没有历史版本",
                color = muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            SectionLabel("历史版本")
            Spacer(Modifier.height(6.dp))
            releases.forEach { version ->
                VersionRow(
                    release = version,
                    selected = version.tag == release.tag,
                    onClick = { onSelectTag(version.tag.orEmpty()) },
                )
            }
        }

        Spacer(Modifier.height(36.dp))
        SectionLabel("最近提交")
        Spacer(Modifier.height(6.dp))
        when {
            // An empty commit list shows nothing under the label and no load button, because only
            // null brings the button back.
            commits != null -> commits.forEach { CommitRow(it) }
            loadingCommits -> Text(
                text = "读取中…",
                color = muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            else -> ActionButton(
                text = "查看最近 15 次提交",
                onClick = onLoadCommits,
                primary = false,
            )
        }
    }
}

/**
 * Builds a .tar.gz and a .zip archive entry for the tag. For example, repo "team/app" with tag
 * "v1.2" gives "team-app-v1.2.tar.gz". Size is 0 because it is unknown. A null tag yields names
 * like "team-app-.zip".
 */
private fun sourceArchives(project: Project, tag: String?): List<Asset> {
    val tagName = tag.orEmpty()
    val repo = project.repo.replace("/", "-")
    return listOf(
        Asset(
            name = "$repo-$tagName.tar.gz",
            size = 0,
            url = "https://code.example/${project.repo}/archive/$tagName.tar.gz",
        ),
        Asset(
            name = "$repo-$tagName.zip",
            size = 0,
            url = "https://code.example/${project.repo}/archive/$tagName.zip",
        ),
    )
}

@Composable
private fun AssetRow(
    asset: Asset,
    selected: Boolean,
    badge: String? = null,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (selected) "◉" else "○",
            color = if (selected) ink else muted,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(end = 12.dp),
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = asset.name,
                color = ink,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            subtitle?.let {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = it,
                    color = muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        badge?.let {
            Text(
                text = it,
                color = ink,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(
            text = sizeLabel(asset.size),
            color = muted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun MetaRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(
            text = label,
            color = muted,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.width(72.dp),
        )
        Text(
            text = value,
            color = ink,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun CommitRow(commit: com.elmeza.core.model.RepoCommit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
    ) {
        Text(
            text = commit.firstLine.ifBlank { "(无说明)" },
            color = ink,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = buildString {
                // A separator is added only next to a present part. For example, "abc1234 · author
                // · 2 days ago", or just "author" when the sha and date are blank.
                commit.shortSha.takeIf { it.isNotBlank() }?.let { append(it).append(" · ") }
                append(commit.authorDisplay)
                commit.relativeDate?.takeIf { it.isNotBlank() }?.let { append(" · ").append(it) }
            },
            color = muted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun VersionRow(release: Release, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
    ) {
        Text(
            text = if (selected) "◉" else "○",
            color = if (selected) ink else muted,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(end = 12.dp, top = 1.dp),
        )
        Column(modifier = Modifier.weight(1f)) {
            Row {
                Text(
                    text = release.tag.orEmpty(),
                    color = ink,
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (release.prerelease) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "预发布",
                        color = muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Row {
                Text(
                    text = release.publishedAt?.take(10).orEmpty(),
                    color = muted,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = " · ${release.assets.size} 个产物",
                    color = muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Prefers the first seven characters of targetCommitish; a short value like "main"
            // stays whole. If it is blank, the first non-blank line of the body is used, and if
            // that is also missing, the line is hidden.
            val commitLine = release.targetCommitish
                .takeIf { it.isNotBlank() }
                ?.take(7)
                ?: release.body.lines().firstOrNull { it.isNotBlank() }.orEmpty()
            if (commitLine.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = commitLine,
                    color = muted,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Order matters: a missing asset overrides any task state. DONE, FAILED and other states fall to
 * the else branch and offer a fresh install.
 */
private fun actionLabel(hasAsset: Boolean, task: InstallTask?): String = when {
    !hasAsset -> "没有安装包"
    task == null -> "下载 & 安装"
    task.state == TaskState.PROBING -> "测速中…"
    // Same truncating percentage as the WEB rows: 0.999 shows 99%.
    task.state == TaskState.DOWNLOADING -> "下载中 ${(task.progress * 100).toInt()}%"
    task.state == TaskState.VERIFYING -> "校验中…"
    task.state == TaskState.PAUSED -> "继续下载"
    task.state == TaskState.AWAITING_USER -> "去授权安装"
    task.state == TaskState.INSTALLING -> "安装中…"
    else -> "下载 & 安装"
}

private fun copyToClipboard(context: Context, text: String) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // "NextDays" is the clip's label; only text is the copied content.
    manager.setPrimaryClip(ClipData.newPlainText("NextDays", text))
}
