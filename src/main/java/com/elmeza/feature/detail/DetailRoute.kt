package com.elmeza.feature.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.elmeza.core.designsystem.PaperSurface
import com.elmeza.core.github.GitHub
import com.elmeza.core.install.InstallManager
import com.elmeza.core.model.Project
import com.elmeza.core.model.Release
import com.elmeza.core.model.RepoRef
import com.elmeza.core.navigation.Navigator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/** 详情用的版本条数。 */
private const val ALL_VERSIONS = 100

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
    val repo = project.repo
    // Keying on repo resets every field below when the project changes, while the effects keyed on
    // repo restart and cancel the previous load.
    val detail = remember(repo) { mutableStateOf<DetailState>(DetailState.Loading) }
    val readme = remember(repo) { mutableStateOf<String?>(null) }
    val refreshing = remember(repo) { mutableStateOf(false) }
    val started = remember(repo) { mutableStateOf(false) }
    val versions = remember(repo) { mutableStateOf<List<Release>>(emptyList()) }
    val showAll = remember(repo) { mutableStateOf(false) }
    val installing = remember(repo) { mutableStateOf(false) }
    val installError = remember(repo) { mutableStateOf<String?>(null) }
    val selectedVersion = remember(repo) { mutableStateOf<String?>(null) }
    val expanded = remember(repo) { mutableStateOf(false) }
    // This scope is not keyed on repo; its jobs survive a repo change and are cancelled only when
    // the route leaves composition.
    val scope = rememberCoroutineScope()
    val taskState = installer.tasks.collectAsState()

    // 首次进入（或换仓库）时标记已开始。
    LaunchedEffect(repo) { started.value = true }

    // README 摘录：仓库名不合法时什么都不做；没有 README 或摘录为空白时置空。
    LaunchedEffect(repo) {
        // An unparsable repo leaves the preview null.
        val ref = RepoRef.parse(project.repo) ?: return@LaunchedEffect
        val preview = github.readme(ref)?.let { excerpt(it) }?.takeIf { it.isNotBlank() }
        readme.value = preview
    }

    // 读取发行信息，超时或出错都落到 Failed；取消照常向上抛。
    LaunchedEffect(repo) {
        detail.value = try {
            val ref = RepoRef.parse(project.repo)
            if (ref == null) {
                DetailState.Failed("仓库名不合法")
            } else {
                val release = withTimeoutOrNull(LOAD_TIMEOUT_MS) { fetchRelease(github, ref) }
                // A null from withTimeoutOrNull, after 15 seconds, is reported as a timeout.
                if (release == null) DetailState.Failed("读取超时，网络可能不通") else DetailState.Ready(release)
            }
        } catch (e: CancellationException) {
            // Cancellation must be rethrown before the generic catch, or a repo change or leaving
            // the screen would overwrite the state with Failed.
            throw e
        } catch (e: Exception) {
            // An exception without a message still yields a readable failure text.
            DetailState.Failed(e.message ?: "读取失败")
        }
    }

    PaperSurface(modifier) {
        DetailRouteBody(
            project = project,
            navigator = navigator,
            started = started,
            detail = detail,
            installError = installError,
            showAll = showAll,
            installing = installing,
            scope = scope,
            versions = versions,
            github = github,
            selectedVersion = selectedVersion,
            expanded = expanded,
            installer = installer,
            downloadUrl = downloadUrl,
            taskState = taskState,
            readme = readme,
            refreshing = refreshing,
        )
    }
}
