/*
 * Shows a screen that searches GitHub repositories and lists the results, with an entry and exit
 * animation around the top bar. Typed text is kept in query. The keyboard's search action launches
 * one coroutine, which moves searchState from Loading to Results, Empty or Error, and the area
 * below the pill renders the current state. Each submit cancels the previous job, so only the
 * latest query writes state. The flags started and settled are set once on entry, and exiting is
 * set by the back action, which waits before popping the navigator.
 */
package com.elmeza.feature.search

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elmeza.core.designsystem.FadeIn
import com.elmeza.core.designsystem.Hairline
import com.elmeza.core.designsystem.Monogram
import com.elmeza.core.designsystem.PaperSurface
import com.elmeza.core.designsystem.TopBar
import com.elmeza.core.designsystem.fadeAlpha
import com.elmeza.core.designsystem.field
import com.elmeza.core.designsystem.ink
import com.elmeza.core.designsystem.muted
import com.elmeza.core.designsystem.searchPillHeight
import com.elmeza.core.designsystem.searchPillShape
import com.elmeza.core.designsystem.techFont
import com.elmeza.core.github.GitHub
import com.elmeza.core.github.GitHubApiException
import com.elmeza.core.model.Project
import com.elmeza.core.model.label
import com.elmeza.core.navigation.Destination
import com.elmeza.core.navigation.Navigator

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Starting horizontal offset of the wordmark. It animates to 0.dp once settled, and back to this
 * value while exiting.
 */
private val WordmarkStart = (-44).dp

/** 搜索页：薄顶栏 + 搜索胶囊 + 结果列表 */
@Composable
fun SearchRoute(
    navigator: Navigator,
    github: GitHub,
    modifier: Modifier = Modifier,
) {
    // Scope tied to this composition. Both the search job and the delayed pop run in it, so
    // leaving the screen cancels them.
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var searchState by remember { mutableStateOf<SearchState>(SearchState.Idle) }
    // Holds the in-flight search so submit can cancel it. It stays null until the first submit
    // that passes the length check.
    var searchJob by remember { mutableStateOf<Job?>(null) }

    // 打开时：搜索图标立即出现；返回时：先播放退出动画，再 pop。
    var started by remember { mutableStateOf(false) } // 内容可见性
    var settled by remember { mutableStateOf(false) } // 图标布局过渡
    var exiting by remember { mutableStateOf(false) } // 退出中：箭头与 wordmark 归位
    // The back arrow fades in only after settling and fades out once exiting starts. The exit uses
    // a 100 ms tween instead of 320 ms, so the arrow is gone before the 200 ms pop delay ends.
    val arrowTarget = if (settled && !exiting) 1f else 0f
    val arrowSpec = tween<Float>(if (exiting) 100 else 320)
    val arrow by animateFloatAsState(arrowTarget, arrowSpec, label = "arrow")
    val wordmarkOffsetX by
        animateDpAsState(
            targetValue = if (settled && !exiting) 0.dp else WordmarkStart,
            animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
            label = "wordmark",
        )
    // Runs once each time the screen enters composition, because the Unit key never changes.
    LaunchedEffect(Unit) {
        started = true // 立即显示搜索图标
        // The 16 ms pause lets a first frame lay out with the starting targets, so flipping
        // settled afterward animates instead of jumping straight to the end values.
        delay(16) // 让布局先停在最左
        settled = true // → 图标平滑右移到终点
    }
    val keyboard = LocalSoftwareKeyboardController.current

    // 退出：先让箭头和 wordmark 归位，稍后再 pop。
    fun exitWithSlide() {
        // Guards against repeated back taps, each of which would otherwise launch another delayed
        // pop.
        if (exiting) return
        exiting = true
        scope.launch {
            delay(200) // 等退出动画播放
            navigator.pop()
        }
    }

    fun submit() {
        // A newer submit replaces the earlier search, so a slower old answer cannot land over it.
        searchJob?.cancel()
        val q = query.trim()
        // Queries shorter than two characters after trimming reset the state to Idle without a
        // network call. For example, " a " trims to "a", which has length 1, and any earlier
        // results are cleared, since the old job was already cancelled above.
        if (q.length < 2) {
            searchState = SearchState.Idle
            return
        }
        keyboard?.hide()
        searchJob = scope.launch {
            // Loading is set inside the new coroutine, after the old job was cancelled, so a stale
            // job cannot overwrite it.
            searchState = SearchState.Loading
            searchState =
                try {
                    val page = github.search(q, 1)
                    if (page.items.isEmpty()) SearchState.Empty else SearchState.Results(page.items)
                } catch (e: CancellationException) {
                    // 取消继续向上传递，不当作网络错误处理。
                    throw e
                } catch (e: GitHubApiException) {
                    // A rate-limit failure gets a hint about the anonymous quota and adding a
                    // token. Other API failures show the client's message (401: token invalid),
                    // which carries the HTTP code.
                    SearchState.Error(
                        if (e.isRateLimited) {
                            "搜索额度用尽（匿名 10 次/分钟），稍后再试，或去设置里填一个 Token。"
                        } else {
                            // When the exception carries no message, a fallback is built from the
                            // HTTP code.
                            e.message ?: "搜索失败（HTTP ${e.code}）"
                        },
                    )
                } catch (e: Exception) {
                    // Any other exception is reported as a network problem. Cancellation was
                    // rethrown above, so it never reaches this branch.
                    SearchState.Error("网络不通，检查一下当前网络或镜像设置。")
                }
        }
    }

    PaperSurface(modifier) {
        Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
            TopBar(
                onBack = { exitWithSlide() },
                wordmarkOffsetX = wordmarkOffsetX,
                backAlpha = arrow,
                title = { ComposableSingletonsSearchRouteKt.topBarTitle() },
                trailing = {
                    FadeIn(visible = started, durationMillis = 260) {
                        // Disabled with an empty click handler, so the icon only marks the screen
                        // and does not act as a button.
                        IconButton(onClick = { }, enabled = false) {
                            Icon(Icons.Filled.Search, contentDescription = "搜索", tint = ink)
                        }
                    }
                },
            )

            // 搜索胶囊（顶栏之下、内容之上）；随页面一起淡入。
            val contentAlpha = fadeAlpha(visible = started, durationMillis = 160)
            // Alpha is applied in graphicsLayer, so the fade changes only drawing and not layout.
            // The pill keeps its size while transparent.
            Box(
                Modifier
                    .graphicsLayer { alpha = contentAlpha }
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .height(searchPillHeight)
                    .background(field, shape = searchPillShape)
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = ink, fontSize = 15.sp),
                    cursorBrush = SolidColor(ink),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { submit() }),
                    decorationBox = { inner ->
                        if (query.isEmpty()) {
                            // The placeholder is drawn before inner(), so the cursor appears over
                            // it. It disappears as soon as the first character is typed.
                            Text(
                                "搜索 GitHub 仓库",
                                color = muted,
                                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                            )
                        }
                        inner()
                    },
                )
            }

            // Idle shows nothing under the pill. Loading, Empty and Error share the Hint layout,
            // and only Results builds a list.
            when (val s = searchState) {
                SearchState.Idle -> Unit // 空白：仅搜索胶囊
                SearchState.Loading -> Hint("搜索中…")
                SearchState.Empty -> Hint("没有结果。试试英文关键词，或 owner/repo 形式。")
                is SearchState.Error -> Hint(s.message)
                is SearchState.Results ->
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Rows are keyed by repo so their state survives recomposition. LazyColumn
                        // requires these keys to be unique within one results list.
                        items(s.items, key = { it.repo }) { project ->
                            ResultRow(project, onClick = { navigator.push(Destination.Detail(project)) })
                        }
                    }
            }
        }
    }
}

@Composable
private fun Hint(text: String) {
    Column(Modifier.padding(horizontal = 20.dp, vertical = 24.dp)) {
        Text(text, style = MaterialTheme.typography.bodyMedium, color = muted)
    }
}

@Composable
internal fun ResultRow(project: Project, onClick: () -> Unit) {
    // clickable comes before padding, so taps on the horizontal padding also trigger onClick.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp)) {
        // The hairline is drawn above every row, including the first, so each row is separated
        // from what sits above it.
        Hairline()
        Row(
            Modifier.fillMaxWidth().padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Monogram(project.title)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column the width left after the monogram and the kind
            // label. Long titles and repo names then ellipsize instead of pushing the label out of
            // the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    project.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    project.repo,
                    fontFamily = techFont,
                    fontSize = 10.sp,
                    color = muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(12.dp))
            Text(project.kind.label, style = MaterialTheme.typography.labelSmall, color = muted)
        }
    }
}
