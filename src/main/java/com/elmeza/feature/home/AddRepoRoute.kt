/*
 * Takes a repository reference typed by the user and rejects it if it does not parse or is already
 * in the manual list. Otherwise it fetches the latest release in a coroutine to choose a
 * ProjectKind, stores the Project through ManualSources, and replaces this screen with that
 * project's detail destination. The input, busy and error states are shared by submit and the
 * layout: busy disables and relabels the button, error shows under the hint, and any edit clears
 * error.
 */
package com.elmeza.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elmeza.core.designsystem.ActionButton
import com.elmeza.core.designsystem.FadeIn
import com.elmeza.core.designsystem.FadeOrder
import com.elmeza.core.designsystem.PaperSurface
import com.elmeza.core.designsystem.TopBar
import com.elmeza.core.designsystem.field
import com.elmeza.core.designsystem.ink
import com.elmeza.core.designsystem.muted
import com.elmeza.core.github.GitHub
import com.elmeza.core.model.Project
import com.elmeza.core.model.ProjectKind
import com.elmeza.core.model.RepoRef
import com.elmeza.core.model.inferredKind
import com.elmeza.core.navigation.Destination
import com.elmeza.core.navigation.Navigator
import com.elmeza.core.storage.ManualSources

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 手动添加项目的输入页：粘一个仓库地址进去，校验后存到本地源，再进入它的详情页。
 *
 * 存进去的是个普通 [Project]，和内置条目一样走详情页。
 * 类型取它的最新一次发布当场判一遍，取不到就按默认处理。
 */
@Composable
fun AddRepoRoute(
    navigator: Navigator,
    github: GitHub,
    manual: ManualSources,
    modifier: Modifier = Modifier,
) {
    var input by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // started begins false and the effect sets it true after the first composition, so each FadeIn
    // sees a change from false to true.
    var started by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { started = true }

    fun submit() {
        // Stops a second save from being launched while one is running, since busy is only reset
        // inside the coroutine.
        if (busy) return
        // Both rejections set error and return without touching busy, so the user can edit the
        // text and try again.
        val repo = RepoRef.parse(input)
        if (repo == null) {
            error = "看起来不是 owner/repo，检查一下"
            return
        }
        // 已在清单里的不重复添加。
        if (manual.contains(repo.slug)) {
            error = "${repo.slug} 已经在清单里了"
            return
        }

        // Set before launching so the button shows the loading label and stays disabled until the
        // coroutine finishes.
        busy = true
        error = null
        scope.launch {
            // 取不到发布也照样存，类型按默认落地。
            val release = try {
                // withTimeoutOrNull turns a lookup longer than 15 seconds into null rather than an
                // exception, so a slow request ends on the same default path as a missing release.
                withTimeoutOrNull(15_000) { github.latestRelease(repo, true) }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the remembered scope, which happens when this screen
                // leaves composition, still stops the work; the Exception catch below would
                // otherwise swallow it.
                throw e
            } catch (_: Exception) {
                // Any other failure, such as a network error, is handled like a missing release.
                null
            }
            // Without a release (none, or the client's empty one with a blank tag), the kind falls
            // back to MOBILE.
            val kind = release?.takeIf { it.tag.isNotBlank() }?.inferredKind() ?: ProjectKind.MOBILE

            val project = Project(
                repo = repo.slug,
                kind = kind,
                title = repo.name,
                summary = "手动添加",
            )
            manual.add(project)

            busy = false
            // Popping first removes this form, so going back from the detail page skips it.
            navigator.pop()
            // 关掉本页，直接进新项目的详情。
            navigator.push(Destination.Detail(project))
        }
    }

    PaperSurface(modifier) {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 20.dp)) {
            FadeIn(started, FadeOrder.BAR) {
                TopBar(
                    onBack = { navigator.pop() },
                    horizontalPadding = 0.dp,
                    title = addRepoTopBarTitle,
                )
            }

            Spacer(Modifier.height(28.dp))

            // 输入框用 BasicTextField 自己画，占位文字放在 decorationBox 里。
            Box(
                Modifier.fillMaxWidth().height(48.dp)
                    .background(field, RoundedCornerShape(24.dp))
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                BasicTextField(
                    value = input,
                    onValueChange = { input = it; error = null },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = ink, fontSize = 15.sp),
                    cursorBrush = SolidColor(ink),
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        if (input.isEmpty()) {
                            Text(
                                "owner/repo 或完整地址",
                                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                                color = muted,
                            )
                        }
                        inner()
                    },
                )
            }

            Spacer(Modifier.height(16.dp))
            Text(
                "例如 rustdesk/rustdesk，也可以直接粘贴 https://github.com/rustdesk/rustdesk 这样的地址。",
                style = MaterialTheme.typography.bodyMedium,
                color = muted,
            )

            // The spacer and message are emitted only when error is non-null, so no room is
            // reserved otherwise.
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium, color = ink)
            }

            Spacer(Modifier.height(24.dp))

            ActionButton(
                text = if (busy) "读取发布信息…" else "添加",
                onClick = ::submit,
                primary = true,
                enabled = !busy && input.isNotBlank(),
            )

            Spacer(Modifier.height(40.dp))

            // 说明写在底部。
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "添加后会出现在列表里，和内置条目一样可以安装或打开。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = muted,
                )
                Text(
                    "类型由最新一次发布的产物决定：有 APK 是手机，有安装包是电脑，否则当网页。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = muted,
                )
            }
        }
    }
}
