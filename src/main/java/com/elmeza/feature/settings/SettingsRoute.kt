/*
 * The settings screen edits SettingsStore directly: each switch, text field and reset writes
 * through at once, with no save step. Local state starts from settings.current. For the source
 * switches it is read back from the store after each write, so the UI matches what was saved.
 * Mirror tests and the token check run in the composition's coroutine scope. Each is guarded by a
 * busy flag that disables its button and changes its label, and their results live only in this
 * screen's state.
 */
package com.elmeza.feature.settings

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elmeza.core.designsystem.ActionButton
import com.elmeza.core.designsystem.PaperSurface
import com.elmeza.core.designsystem.SectionLabel
import com.elmeza.core.designsystem.TopBar
import com.elmeza.core.designsystem.field
import com.elmeza.core.designsystem.ink
import com.elmeza.core.designsystem.muted
import com.elmeza.core.github.GitHub
import com.elmeza.core.github.TokenStatus
import com.elmeza.core.navigation.Navigator
import com.elmeza.core.network.DownloadSources
import com.elmeza.core.network.MirrorTester
import com.elmeza.core.storage.SettingsStore

import kotlinx.coroutines.launch

/** 设置页：下载源开关与测速、API 前缀、Token 及其检查。 */
@Composable
fun SettingsRoute(
    navigator: Navigator,
    settings: SettingsStore,
    mirrorTester: MirrorTester,
    github: GitHub,
    modifier: Modifier = Modifier,
) {
    // Launched jobs belong to this composition and are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Ids of switched-off sources; a source is on when its id is absent.
    val disabled = remember { mutableStateOf(settings.current.disabledSources) }
    // Test results by source id: a key with a number is the delay in milliseconds, a key with null
    // means unreachable, and a missing key means not tested.
    val results = remember { mutableStateOf<Map<String, Long?>>(emptyMap()) }
    val testing = remember { mutableStateOf(false) }
    val tokenStatus = remember { mutableStateOf<TokenStatus>(TokenStatus.EMPTY) }
    val checking = remember { mutableStateOf(false) }
    // Set by the check button and cleared by token edits, so a shown result belongs to the token
    // as it was when checked.
    var checked by remember { mutableStateOf(false) }
    // Text fields hold the raw typed text; the store gets a trimmed value, or null when blank.
    var apiPrefix by remember { mutableStateOf(settings.current.apiPrefix.orEmpty()) }
    var token by remember { mutableStateOf(settings.current.token.orEmpty()) }

    PaperSurface(modifier) {
        Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
            TopBar(onBack = { navigator.pop() }, title = ComposableSingletonsSettingsRouteKt.topBarTitle)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                SectionLabel("下载源")
                // One row per entry in ALL, so adding a source there adds its switch here.
                DownloadSources.ALL.forEach { source ->
                    // 整行可点：点名字也能开关。
                    Row(
                        Modifier.fillMaxWidth().toggleable(source.id !in disabled.value, role = Role.Switch) {
                            // The row's toggle writes the new state to the store, then reloads the
                            // disabled set so the row reflects what the store saved.
                            settings.setSourceEnabled(source.id, it)
                            disabled.value = settings.current.disabledSources
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(source.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = ink)
                        // 测速结果：毫秒数，或测不通时的「不可达」；没测过的不显示。
                        if (source.id in results.value) {
                            // Example: a result of 230 shows as 230 ms, and a null result as 不可达.
                            Text(
                                results.value[source.id]?.let { "$it ms" } ?: "不可达",
                                style = MaterialTheme.typography.bodyMedium,
                                color = muted,
                            )
                        }
                        // The switch only displays state; with a null callback it takes no taps of
                        // its own, leaving the toggleable row as the single handler.
                        Switch(source.id !in disabled.value, onCheckedChange = null, Modifier.padding(start = 12.dp))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // testing is set before the launch so the button disables at once and a second
                    // tap cannot start another run; runMirrorTests is handed the disabled set, the
                    // results map and the testing flag.
                    ActionButton(
                        text = if (testing.value) "测速中…" else "镜像测速",
                        onClick = {
                            testing.value = true
                            scope.launch { runMirrorTests(disabled, mirrorTester, results, testing) }
                        },
                        primary = true,
                        enabled = !testing.value,
                    )
                    // Reset goes through the store and then reloads the disabled set, as the
                    // toggles do; measured results are left as they are.
                    ActionButton(
                        text = "恢复默认",
                        onClick = {
                            settings.resetSources()
                            disabled.value = settings.current.disabledSources
                        },
                    )
                }

                Spacer(Modifier.height(12.dp))
                SectionLabel("API 前缀")
                // 留空即清除，回到 api.github.com。
                SettingField(apiPrefix, "https://api.github.com") {
                    apiPrefix = it
                    // A value with surrounding spaces is stored trimmed, and clearing the field
                    // stores null.
                    settings.setApiPrefix(it.trim().ifBlank { null })
                }

                Spacer(Modifier.height(12.dp))
                SectionLabel("TOKEN")
                SettingField(token, "GitHub Token（可留空）") {
                    token = it
                    // A new token hides the result of the previous check.
                    checked = false
                    settings.setToken(it.trim().ifBlank { null })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // checked is set together with checking, so the status line appears once
                    // checking drops back.
                    ActionButton(
                        text = if (checking.value) "检查中…" else "检查 Token",
                        onClick = {
                            checking.value = true
                            checked = true
                            scope.launch { checkGitHubToken(github, tokenStatus, checking) }
                        },
                        enabled = !checking.value,
                    )
                    // Hidden while a check runs, so a stale status isn't shown beside 检查中….
                    if (checked && !checking.value) {
                        Text(
                            when (val s = tokenStatus.value) {
                                TokenStatus.EMPTY -> "未填写"
                                TokenStatus.VALID -> "有效"
                                TokenStatus.INVALID -> "无效或已过期"
                                is TokenStatus.UNKNOWN -> "未知（HTTP ${s.code}）"
                            },
                            Modifier.padding(start = 16.dp),
                            style = MaterialTheme.typography.bodyMedium,
                            color = ink,
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** 与添加仓库页相同的输入框：field 底色的圆角条，占位文字放在 decorationBox 里。 */
@Composable
private fun SettingField(value: String, placeholder: String, onValueChange: (String) -> Unit) {
    // A 48 dp bar with a 24 dp corner radius, which makes its ends fully round.
    Box(
        Modifier.fillMaxWidth().height(48.dp)
            .background(field, RoundedCornerShape(24.dp))
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = ink, fontSize = 15.sp),
            cursorBrush = SolidColor(ink),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                if (value.isEmpty()) {
                    // The placeholder is drawn under the inner field only while the value is
                    // empty, so it never covers typed text.
                    Text(placeholder, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp), color = muted)
                }
                inner()
            },
        )
    }
}
