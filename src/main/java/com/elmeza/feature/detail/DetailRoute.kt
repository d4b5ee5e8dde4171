/*
 * Renders a project's detail screen by loading the latest release and a README excerpt for the
 * project's repo, then drawing a loading, failed or ready view from that state. The route keeps
 * its state holders keyed on the repo string and passes them to a stateless body. The ready view
 * keeps its own version and commit lists and picks the release to show from a selected tag. It
 * lays out artifacts, install controls and history depending on whether the release counts as
 * mobile, desktop or web. Install taps go to InstallManager, whose task list is collected as
 * Compose state so labels and progress follow it; links and copies go out through platform intents
 * and the clipboard.
 */
package com.elmeza.feature.detail

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeza.core.designsystem.ActionButton
import com.elmeza.core.designsystem.FadeIn
import com.elmeza.core.designsystem.FadeOrder
import com.elmeza.core.designsystem.Hairline
import com.elmeza.core.designsystem.Monogram
import com.elmeza.core.designsystem.PaperSurface
import com.elmeza.core.designsystem.SectionLabel
import com.elmeza.core.designsystem.TopBar
import com.elmeza.core.designsystem.TopBarLabel
import com.elmeza.core.designsystem.ink
import com.elmeza.core.designsystem.muted
import com.elmeza.core.designsystem.sizeLabel
import com.elmeza.core.designsystem.speedLabel
import com.elmeza.core.designsystem.techFont
import com.elmeza.core.github.GitHub
import com.elmeza.core.install.ApkPicker
import com.elmeza.core.install.InstallManager
import com.elmeza.core.install.InstallTask
import com.elmeza.core.install.TaskState
import com.elmeza.core.model.ArtifactKind
import com.elmeza.core.model.Asset
import com.elmeza.core.model.Project
import com.elmeza.core.model.ProjectKind
import com.elmeza.core.model.Release
import com.elmeza.core.model.RepoCommit
import com.elmeza.core.model.RepoRef
import com.elmeza.core.model.inferredKind
import com.elmeza.core.model.label
import com.elmeza.core.navigation.Navigator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** 详情用的版本条数。 */
internal const val ALL_VERSIONS = 100

/** 读取发行信息的超时。 */
private const val LOAD_TIMEOUT_MS = 15_000L

/** README 摘录的截取上限。 */
private const val README_PREVIEW = 220

/**
 * 项目详情页：按 [project] 的仓库读取发行信息与 README 摘录，再交给内容层展示。
 * 下面的状态都以仓库为键，换仓库时一并复位。
 */
@Composable
fun DetailRoute(
    project: Project,
    navigator: Navigator,
    github: GitHub,
    installer: InstallManager,
    downloadUrl: (String) -> String,
    modifier: Modifier = Modifier,
) {
    // The repo string keys every remember and LaunchedEffect below. Opening another project
    // therefore clears detail, readme, the fade flag and the README expansion, and restarts both
    // loads.
    val repo = project.repo
    val detail = remember(repo) { mutableStateOf<DetailState>(DetailState.Loading) }
    val readme = remember(repo) { mutableStateOf<String?>(null) }
    val started = remember(repo) { mutableStateOf(false) }
    val expanded = remember(repo) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Collects the install manager's task list as Compose state. Each change recomposes the
    // screen, so the install button, progress subtitles and failure text for this repo stay
    // current.
    val taskState = installer.tasks.collectAsState()

    // 首次进入（或换仓库）时标记已开始。
    LaunchedEffect(repo) { started.value = true }

    // README 摘录：仓库名不合法时什么都不做；没有 README 或摘录为空白时置空。
    LaunchedEffect(repo) {
        val ref = RepoRef.parse(project.repo) ?: return@LaunchedEffect
        // excerpt runs with its default limit of 2000 characters, and the body trims the result
        // again to README_PREVIEW. A null README and a whitespace-only excerpt both end as null
        // here.
        val preview = github.readme(ref)?.let { excerpt(it) }?.takeIf { it.isNotBlank() }
        readme.value = preview
    }

    // 读取发行信息，超时或出错都落到 Failed；取消照常向上抛。
    LaunchedEffect(repo) {
        // The whole try expression is the new state, so one of Ready or Failed replaces Loading.
        // If the coroutine is cancelled, the assignment never happens and the old value stays.
        detail.value = try {
            val ref = RepoRef.parse(project.repo)
            if (ref == null) {
                DetailState.Failed("仓库名不合法")
            } else {
                // withTimeoutOrNull cancels fetchLatestRelease after 15 seconds and yields null.
                // Any null result gets the timeout message, whatever caused it.
                val release = withTimeoutOrNull(LOAD_TIMEOUT_MS) { fetchLatestRelease(github, ref) }
                if (release == null) DetailState.Failed("读取超时，网络可能不通") else DetailState.Ready(release)
            }
        } catch (e: CancellationException) {
            // Without this rethrow, the Exception clause below would turn a cancellation (a repo
            // change or the screen leaving) into a Failed state.
            throw e
        } catch (e: Exception) {
            // An exception with no message falls back to a generic text.
            DetailState.Failed(e.message ?: "读取失败")
        }
    }

    PaperSurface(modifier) {
        DetailRouteBody(
            project = project,
            navigator = navigator,
            started = started,
            detail = detail,
            scope = scope,
            github = github,
            expanded = expanded,
            installer = installer,
            downloadUrl = downloadUrl,
            taskState = taskState,
            readme = readme,
        )
    }
}

/**
 * Reads the route's state holders through property delegates and writes back only the README
 * expansion flag. It lays out a fixed top bar over one scrolling column: title, optional summary,
 * the block for the current DetailState, and the 简介 section.
 */
@Composable
private fun DetailRouteBody(
    project: Project,
    navigator: Navigator,
    started: MutableState<Boolean>,
    detail: MutableState<DetailState>,
    scope: CoroutineScope,
    github: GitHub,
    expanded: MutableState<Boolean>,
    installer: InstallManager,
    downloadUrl: (String) -> String,
    taskState: State<List<InstallTask>>,
    readme: MutableState<String?>,
) {
    // This scope is cancelled when the route leaves composition. It is handed to ReadyContent
    // so its work follows the screen's lifetime.
    val state by detail
    val description by readme
    // Writes through to the route's expanded state, which is keyed on the repo, so the expansion
    // resets for another project.
    var descExpanded by expanded
    // started is set by an effect, which runs only after a composition is applied. The first pass
    // therefore sees false and later passes see true, which gives FadeIn a change to react to.
    val contentVisible by started

    Surface {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
        ) {
            // The top bar sits outside the scrolling column, so it stays in place while the
            // content scrolls.
            DetailTopBar(project, navigator)

            // Header and summary, then the loaded details.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                Spacer(Modifier.height(24.dp))
                FadeIn(contentVisible, delayMs = FadeOrder.TITLE) { TitleRow(project) }
                // A blank summary skips both the text and its spacer, so the gap above the
                // hairline does not double.
                if (project.summary.isNotBlank()) {
                    Spacer(Modifier.height(18.dp))
                    FadeIn(contentVisible, delayMs = FadeOrder.BODY) { SummaryText(project) }
                }
                Spacer(Modifier.height(28.dp))
                Hairline()

                // The state is copied into a local so the smart casts to Failed and Ready hold
                // inside the branches; a delegated property cannot be smart cast.
                when (val current = state) {
                    DetailState.Loading -> LoadingBlock()
                    is DetailState.Failed -> FailedBlock(current.message)
                    is DetailState.Ready -> FadeIn(contentVisible, delayMs = FadeOrder.META) {
                        ReadyContent(current, project, scope, github, navigator, installer, downloadUrl, taskState.value)
                    }
                }

                // 简介 — trimmed to 220 characters and expandable. Only shown
                // once it has been loaded.
                description?.let { text ->
                    Spacer(Modifier.height(36.dp))
                    SectionLabel("简介")
                    Spacer(Modifier.height(8.dp))
                    // Example: a 300-character excerpt shows its first 220 characters plus "…",
                    // while one of exactly 220 characters shows unchanged with no ellipsis.
                    Text(
                        if (descExpanded) text else text.take(README_PREVIEW) + if (text.length > README_PREVIEW) "…" else "",
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Uses the same README_PREVIEW limit as the trim above, so the toggle appears
                    // exactly when text was cut.
                    if (text.length > README_PREVIEW) {
                        // Flips descExpanded, so this label and the text above switch together
                        // between full and trimmed.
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

/**
 * Shows a 56dp Monogram built from the title next to the title (at most two lines, ellipsized) and
 * the raw repo string in the tech font.
 */
@Composable
private fun TitleRow(project: Project) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier) {
        Monogram(title = project.title, size = 56.dp)
        Spacer(modifier = Modifier.width(16.dp))
        Column {
            Text(
                text = project.title,
                color = ink,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = project.repo,
                color = muted,
                fontSize = 11.sp,
                fontFamily = techFont,
                letterSpacing = 0.5.sp,
            )
        }
    }
}

@Composable
private fun SummaryText(project: Project) {
    Text(
        text = project.summary,
        color = muted,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Owns the state of the version history and the commit list while the detail is Ready. It decides
 * which release to display and builds the load callbacks, which run in the route's scope. It then
 * hands everything to ReadyBlock.
 */
@Composable
private fun ReadyContent(
    detail: DetailState.Ready,
    project: Project,
    scope: CoroutineScope,
    github: GitHub,
    navigator: Navigator,
    installer: InstallManager,
    downloadUrl: (String) -> String,
    tasks: List<InstallTask>,
) {
    // These live while the state is Ready, so another repo (which starts Loading) starts afresh.
    val versionsState = remember { mutableStateOf<List<Release>>(emptyList()) }
    val versionsLoaded = remember { mutableStateOf(false) }
    val loadingVersions = remember { mutableStateOf(false) }
    val selectedTag = remember { mutableStateOf("") }
    val commits = remember { mutableStateOf<List<RepoCommit>?>(null) }
    val loadingCommits = remember { mutableStateOf(false) }

    // Before versions are loaded, selectedTag is empty and matches no release, so this falls back
    // to the Ready release. The fallback is also used when the chosen tag is missing from the
    // fetched list.
    val release = versionsState.value.firstOrNull { it.tag == selectedTag.value } ?: detail.release
    // Takes the first task in the manager's list whose repo matches, whatever its asset or tag.
    // That one task drives the mobile install button, the speed line and the failure text.
    val task = tasks.firstOrNull {
        it.repo == project.repo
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
                // runCatching discards any failure of loadVersions, and the lines below run either
                // way. A load that leaves the list empty therefore ends with the section reading
                // 没有历史版本.
                runCatching { loadVersions(project, github, versionsState, versionsLoaded, loadingVersions) }
                versionsLoaded.value = true
                // The tag is set only if none is chosen yet. It takes the tag of the release shown
                // when the load was tapped, so the list highlights what the user already sees.
                if (selectedTag.value.isBlank()) {
                    selectedTag.value = release.tag
                }
                loadingVersions.value = false
            }
        },
        commits = commits.value,
        loadingCommits = loadingCommits.value,
        onLoadCommits = {
            if (commits.value == null && !loadingCommits.value) {
                // Together with the guard above, this flag makes taps during a load, or after
                // commits have arrived, do nothing, so at most one commit load runs at a time.
                loadingCommits.value = true
                scope.launch {
                    // Failures are discarded. If commits is still null when loadingCommits clears,
                    // ReadyBlock shows the load button again, so the user can retry.
                    runCatching { loadCommits(project, github, commits, loadingCommits) }
                    loadingCommits.value = false
                }
            }
        },
        navigator = navigator,
        installer = installer,
        downloadUrl = downloadUrl,
        task = task,
        tasks = tasks,
    )
}

/**
 * The back action pops the navigator; the copy menu and the project's kind label sit at the
 * trailing end.
 */
@Composable
private fun DetailTopBar(project: Project, navigator: Navigator) {
    TopBar(
        onBack = { navigator.pop() },
    ) {
        CopyMenu(project)
        Spacer(modifier = Modifier.width(14.dp))
        TopBarLabel(project.kind.label)
    }
}

/**
 * A small text trigger opens a dropdown of three copy actions. Each one copies through the Compose
 * clipboard, shows a short toast and closes the menu.
 */
@Composable
private fun CopyMenu(project: Project) {
    val clip = LocalClipboardManager.current
    val context = LocalContext.current
    var expanded by remember { mutableStateOf(false) }

    fun copy(label: String, text: String) {
        clip.setText(AnnotatedString(text))
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
    }

    Box(contentAlignment = Alignment.TopStart) {
        Text(
            "复制",
            color = muted,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier
                .clickable { expanded = true }
                .padding(horizontal = 4.dp, vertical = 6.dp),
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text("项目名") },
                onClick = { copy("项目名", project.title); expanded = false },
            )
            DropdownMenuItem(
                text = { Text("仓库") },
                onClick = { copy("仓库", project.repo); expanded = false },
            )
            // Example: title Foo and repo owner/foo copy as "Foo（owner/foo）", with full-width
            // parentheses.
            DropdownMenuItem(
                text = { Text("项目名 + 仓库") },
                onClick = { copy("", "${project.title}（${project.repo}）"); expanded = false },
            )
        }
    }
}

/**
 * Placeholder while the detail is Loading: two short bars, a gap, then three wide bars.
 */
@Composable
private fun LoadingBlock() {
    Column(
        modifier = Modifier.padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        com.elmeza.core.designsystem.SkeletonBlock(height = 12.dp, widthFraction = 0.32f)
        com.elmeza.core.designsystem.SkeletonBlock(height = 12.dp, widthFraction = 0.52f)
        Spacer(Modifier.height(12.dp))
        repeat(3) {
            com.elmeza.core.designsystem.SkeletonBlock(height = 16.dp, widthFraction = 0.82f)
        }
    }
}

// Failed-state block: tells the user that the repository's release information
// could not be loaded.
@Composable
private fun FailedBlock(message: String) {
    Column(
        modifier = Modifier.padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("读不到这个仓库的发布信息", color = ink, style = MaterialTheme.typography.bodyLarge)
        // Shows the text carried by DetailState.Failed, either the exception message or one of the
        // route's fixed messages, between two fixed lines.
        Text(message, color = muted, style = MaterialTheme.typography.bodyMedium)
        Text("可能是镜像不通，或该仓库没有 Release。", color = muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Lays out the loaded release. First come the meta rows, then an artifact list whose form depends
 * on kind. Next are the primary action, hints, the history section and the commit section. Install
 * taps go straight to the manager or through toggleInstall, version taps go back up through
 * onSelectTag, and the load buttons call the parent's callbacks.
 */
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
    commits: List<RepoCommit>?,
    loadingCommits: Boolean,
    onLoadCommits: () -> Unit,
    navigator: Navigator,
    installer: InstallManager,
    downloadUrl: (String) -> String,
    task: InstallTask?,
    tasks: List<InstallTask>,
) {
    val context = LocalContext.current
    // ApkPicker gets the release's assets and the device ABIs in the platform's preference order.
    // The result is remembered per release, and a null pick disables the install button.
    val picked = remember(release) { ApkPicker.pick(release.assets, Build.SUPPORTED_ABIS.toList()) }
    // Both holders are keyed on the release, so choosing another version clears the desktop
    // selection and collapses the APK list.
    val selected = remember(release) { mutableStateOf<Asset?>(null) }
    val allArtifacts = remember(release) { mutableStateOf(false) }
    // Any APK makes the release a mobile one; without assets the project's own kind is used.
    val kind = when {
        // Example: assets app.apk and app.zip give MOBILE; app.zip alone leaves the choice to
        // inferredKind.
        release.assets.any { it.kind == ArtifactKind.APK } -> ProjectKind.MOBILE
        release.assets.isEmpty() -> project.kind
        else -> release.inferredKind()
    }

    Column(modifier = Modifier.padding(top = 20.dp)) {
        MetaRow("当前版本", release.tag.ifBlank { "—" })
        // Keeps the first ten characters of publishedAt; a null value shows a dash.
        MetaRow("发布时间", release.publishedAt?.take(10) ?: "—")
        // The channel row appears only when the project has a non-blank channel.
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
                    // The expanded list shows every APK and marks only the picked one with the
                    // badge. Any row tap enqueues that APK directly, without toggleInstall's pause
                    // or resume handling.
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
                        // The collapsed view lists only the picked APK. When the picker found
                        // none, no row appears here.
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
                        // Offered only when there is more than one APK. The flag it sets is keyed
                        // on the release, so the list collapses again for another version.
                        if (apks.size > 1) {
                            Text(
                                text = "查看全部 ${apks.size} 个产物",
                                color = muted,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier
                                    .padding(vertical = 10.dp)
                                    .clickable { expand(allArtifacts) },
                            )
                        }
                    }
                }
            }
            ProjectKind.DESKTOP -> {
                SectionLabel("产物")
                Spacer(Modifier.height(10.dp))
                // Desktop artifacts are every non-APK asset, capped at the first ten rows; tapping
                // a row only selects it.
                val desktop = release.assets.filter { it.kind != ArtifactKind.APK }
                if (desktop.isEmpty()) {
                    Text(
                        text = "没有可展示的桌面产物。",
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    desktop.take(10).forEach { asset ->
                        AssetRow(
                            asset = asset,
                            selected = asset == selected.value,
                            onClick = { selectAsset(asset, selected) },
                        )
                    }
                    // A selected asset gets a QR code, the text and a copy button, all built from
                    // downloadUrl applied to the asset's url.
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
                                    onClick = { copyText(context, fullUrl) },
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
                // Example: a release with tag v1 and no non-APK assets lists two generated source
                // archives. If the tag is also blank, nothing is listed.
                val archives = if (web.isEmpty()) sourceArchives(project, release.tag) else web.take(10)
                archives.forEach { asset ->
                    val active = tasks.firstOrNull {
                        it.repo == project.repo && it.assetName == asset.name &&
                            it.state != TaskState.DONE && it.state != TaskState.FAILED
                    }
                    val status = when {
                        active == null -> null
                        active.state == TaskState.PROBING -> "测速中"
                        // progress is a fraction, and toInt truncates: 0.427 shows 42%.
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

        // Decides whether the background-download hint appears. For WEB a non-blank tag alone is
        // enough, because sourceArchives can build archives from it.
        val hasPayload = when (kind) {
            ProjectKind.MOBILE -> picked != null
            ProjectKind.DESKTOP -> release.assets.isNotEmpty()
            ProjectKind.WEB -> release.assets.isNotEmpty() || release.tag.isNotBlank()
        }
        when (kind) {
            ProjectKind.MOBILE -> {
                // The button stays enabled while probing, downloading or paused, so a tap pauses
                // or resumes through toggleInstall. It is disabled only when there is no pick or
                // the task is INSTALLING or AWAITING_USER.
                val canInstall = picked != null &&
                    task?.state != TaskState.INSTALLING &&
                    task?.state != TaskState.AWAITING_USER
                ActionButton(
                    text = actionLabel(picked != null, task),
                    onClick = {
                        picked?.let { asset ->
                            toggleInstall(
                                asset = asset,
                                task = task,
                                manager = installer,
                                project = project,
                                release = release,
                            )
                        }
                    },
                    primary = true,
                    enabled = canInstall,
                )
                // The speed line appears only during DOWNLOADING, and only when speedLabel returns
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
                // Cancel is offered only for a paused task.
                if (task?.state == TaskState.PAUSED) {
                    Spacer(Modifier.height(10.dp))
                    ActionButton(text = "取消", onClick = { cancelInstall(installer, task) }, primary = false)
                }
            }
            ProjectKind.DESKTOP -> {
                ActionButton(
                    text = "在浏览器查看",
                    onClick = { openReleases(context, project) },
                    primary = false,
                )
            }
            ProjectKind.WEB -> {
                ActionButton(
                    text = "在浏览器打开",
                    onClick = { openHomepage(context, project) },
                    primary = true,
                )
            }
        }

        if (hasPayload) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "切至后台仍会继续下载",
                color = muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Shows the failure message of the repo's task, or an empty line when the task has none.
        if (task?.state == TaskState.FAILED) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = task.message.orEmpty(),
                color = muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(36.dp))
        // The history section has three stages: a load button (disabled while loading), an empty
        // note, or the list of versions.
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
            // A row counts as current when its tag equals the shown release's tag. A tap sends
            // that tag up, and ReadyContent then resolves it to the release that this block
            // displays.
            releases.forEach { version ->
                VersionRow(
                    release = version,
                    selected = version.tag == release.tag,
                    onClick = { selectVersion(onSelectTag, version) },
                )
            }
        }

        Spacer(Modifier.height(36.dp))
        SectionLabel("最近提交")
        Spacer(Modifier.height(6.dp))
        // Once commits is non-null the list is drawn, even when empty; otherwise the loading text
        // or the load button appears.
        when {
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
 * One tappable artifact row: a filled or hollow circle for selection, the name on one line, an
 * optional subtitle below it, an optional badge, and the size from sizeLabel.
 */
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

/**
 * The label column has a fixed 72dp width, so values in consecutive rows line up.
 */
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


/**
 * Branch order matters: a missing asset wins even while a task exists. Example: DOWNLOADING with
 * progress 0.5 gives "下载中 50%". DONE, FAILED and any other state fall through to the start label.
 */
internal fun actionLabel(hasAsset: Boolean, task: InstallTask?): String = when {
    !hasAsset -> "没有安装包"
    task == null -> "下载 & 安装"
    task.state == TaskState.PROBING -> "测速中…"
    task.state == TaskState.DOWNLOADING -> "下载中 ${(task.progress * 100).toInt()}%"
    task.state == TaskState.VERIFYING -> "校验中…"
    task.state == TaskState.PAUSED -> "继续下载"
    task.state == TaskState.AWAITING_USER -> "去授权安装"
    task.state == TaskState.INSTALLING -> "安装中…"
    else -> "下载 & 安装"
}

// Click handlers used by the ready block.

private fun installAsset(installer: InstallManager, project: Project, asset: Asset, release: Release) {
    // Passes only the release tag with the project and asset; no check of existing tasks is made
    // here.
    installer.enqueue(project, asset, release.tag)
}

/**
 * Only ever sets the flag to true; the list collapses again only when the release changes.
 */
private fun expand(state: MutableState<Boolean>) {
    state.value = true
}

/**
 * Replaces any earlier desktop selection, so only one asset shows its QR panel.
 */
private fun selectAsset(asset: Asset, state: MutableState<Asset?>) {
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
    // ReadyBlock only calls this with a non-null pick, so the early return covers direct callers.
    if (asset == null) return
    // A null task, or any state other than PROBING, DOWNLOADING or PAUSED, starts a fresh install
    // of the selected asset (InstallManager hands back a task still in progress instead).
    when (task?.state) {
        // The smart cast from the when subject makes task non-null in these two branches.
        TaskState.PROBING, TaskState.DOWNLOADING -> manager.pause(task.id)
        TaskState.PAUSED -> manager.resume(task.id)
        else -> manager.enqueue(project, asset, release.tag)
    }
}

/**
 * Cancels by task id; ReadyBlock offers this only for a paused task.
 */
private fun cancelInstall(manager: InstallManager, task: InstallTask) {
    manager.cancel(task.id)
}

private fun openHomepage(context: Context, project: Project) {
    // A null homepage falls back to the repo's GitHub page; a non-null value is opened as it is.
    openUrl(context, project.homepage ?: "https://github.com/${project.repo}")
}

private fun openReleases(context: Context, project: Project) {
    openUrl(context, "https://github.com/${project.repo}/releases")
}

/**
 * Only the tag travels up; ReadyContent looks the release up again in its loaded list.
 */
private fun selectVersion(onSelectVersion: (String) -> Unit, release: Release) {
    onSelectVersion(release.tag)
}

/**
 * The whole column, including its top hairline, is the tap target. It shows the tag in the tech
 * font, the first ten characters of the publish time, and a 当前 marker when selected.
 */
@Composable
private fun VersionRow(
    release: Release,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Column(Modifier.clickable(onClick = onClick)) {
        Hairline()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                release.tag,
                modifier = Modifier.weight(1f),
                color = if (selected) ink else muted,
                fontSize = 12.sp,
                fontFamily = techFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                release.publishedAt?.take(10) ?: "",
                color = muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (selected) {
                Spacer(Modifier.width(10.dp))
                Text(
                    "当前",
                    color = ink,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** 提交记录一行（sha + 信息 + 日期）。 */
@Composable
private fun CommitRow(commit: RepoCommit) {
    Column {
        Hairline()
        Row(
            Modifier.fillMaxWidth().padding(vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The sha is shown exactly as the model holds it; a null date below shows as empty
            // text.
            Text(commit.sha, color = muted, fontSize = 10.sp, fontFamily = techFont)
            Spacer(Modifier.width(12.dp))
            Text(commit.message, color = ink, style = MaterialTheme.typography.bodyMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            Text(commit.date ?: "", color = muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** 在系统浏览器 / 对应 App 中打开链接。 */
fun openUrl(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context. Any exception,
    // for example when no app handles the link, is dropped, so the tap does nothing.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {}
}

private fun copyToClipboard(context: Context, text: String) {
    // Returns without copying if the system service is not a ClipboardManager.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    cm.setPrimaryClip(ClipData.newPlainText("download link", text))
}

/**
 * 从 README 提取正文摘录：剥链接为仅文字，
 * 整行丢弃徽章/图片/HTML/引用/过密链接行，只留介绍文字，超过 limit 时截断并加省略号。
 */
fun excerpt(markdown: String, limit: Int = 2000) =
    markdown.lineSequence()
        .map { it.trim() }
        // 先整行丢弃（判断在 strip 之前以识别原始 HTML/徽章行）
        .filterNot { line ->
            line.startsWith("[![") || line.startsWith("![") || line.startsWith("<img") ||
                line.startsWith("[<img") || line.startsWith("<a ") || line.startsWith(">") ||
                line.count { it == '[' } > 3
        }
        .map { line ->
            line.trimStart('#').trim()
                .replace(Regex("""\[([^\]]+)]\([^)]*\)"""), "$1") // 链接→文字；徽章整体已被上面丢弃
                .replace("**", "")
                .replace(Regex("`{1,3}"), "")
                .replace(Regex("<[^>]+>"), "") // 去剩余内联 HTML
        }
        .filterNot { it.isBlank() }
        .joinToString("\n")
        .let { if (it.length <= limit) it else it.take(limit) + "…" }

// 源码压缩包（zip / tar.gz）作为 kind=OTHER 的 Asset 返回；tag 为空时没有。
internal fun sourceArchives(project: Project, tag: String): List<Asset> =
    if (tag.isBlank()) emptyList() else {
        // Example: repo owner/app and tag v1.2 give the archive base for that tag, named
        // app-v1.2.zip and app-v1.2.tar.gz. With no slash in repo, substringAfter returns the
        // whole repo string.
        val base = "https://github.com/${project.repo}/archive/refs/tags/$tag"
        listOf(
            Asset(name = "${project.repo.substringAfter('/')}-$tag.zip", url = "$base.zip", kind = ArtifactKind.OTHER),
            Asset(name = "${project.repo.substringAfter('/')}-$tag.tar.gz", url = "$base.tar.gz", kind = ArtifactKind.OTHER),
        )
    }
