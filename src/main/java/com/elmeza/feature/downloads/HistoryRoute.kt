/*
 * Shows the download history screen: records come from history's items state, a select mode lets
 * the user tick records, and a confirm dialog removes only the ticked ones. Selection state lives
 * in HistoryRoute and is handed to the per-row content, while the "clear" item at the end of the
 * list drives the mode. Deleting follows a fixed order: enter select mode, tick records, press
 * delete, then confirm. RecordRow draws one record, and formatTime turns its timestamp into a
 * short label.
 */
package com.elmeza.feature.downloads

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.elmeza.core.designsystem.ActionButton
import com.elmeza.core.designsystem.FadeIn
import com.elmeza.core.designsystem.FadeOrder
import com.elmeza.core.designsystem.Hairline
import com.elmeza.core.designsystem.PaperSurface
import com.elmeza.core.designsystem.SectionLabel
import com.elmeza.core.designsystem.TopBar
import com.elmeza.core.designsystem.ink
import com.elmeza.core.designsystem.muted
import com.elmeza.core.designsystem.techFont
import com.elmeza.core.navigation.Destination
import com.elmeza.core.navigation.Navigator
import com.elmeza.core.storage.DownloadHistory
import com.elmeza.core.storage.DownloadRecord

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 下载历史：单击记录复制地址；「清理记录」进入选择模式（行前出勾选格），
 * 选中后「删除所选」→ 弹窗确认 → 按所选删除。
 */
@Composable
fun HistoryRoute(navigator: Navigator, history: DownloadHistory, modifier: Modifier = Modifier) {
    // The history's items are collected as Compose state, so the list redraws whenever history
    // emits, including after removeSelected.
    val items by history.items.collectAsState()
    val clipboard = LocalClipboardManager.current
    val copied = remember { mutableStateOf<String?>(null) }

    // The State object itself is kept so it can be passed down to the row content. selectMode
    // below is a delegated view of the same state, so both always agree.
    val selecting = remember { mutableStateOf(false) }
    var selectMode by selecting
    val selection = remember { mutableStateOf<Set<DownloadRecord>>(emptySet()) }
    var confirmDelete by remember { mutableStateOf(false) }

    PaperSurface(modifier) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding(),
        ) {
            FadeIn(visible = true, delayMs = FadeOrder.BAR) {
                TopBar(
                    onBack = remember(navigator) { { navigator.pop() } },
                    title = ComposableSingletonsHistoryRouteKt.topBarTitle,
                )
            }
            Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
                Spacer(Modifier.height(20.dp))
                ActionButton("更新管理", remember(navigator) { { navigator.push(Destination.Updates) } }, primary = false)
                Spacer(Modifier.height(28.dp))
                SectionLabel("下载记录")

                // With no records the clear row is never composed, so select mode cannot be
                // entered on an empty history.
                if (items.isEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text("还没有下载过东西。", color = muted, style = MaterialTheme.typography.bodyMedium)
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        items(
                            items.size,
                            key = ItemKeyAt({ (it as DownloadRecord).timestamp.toString() + it.fileName }, items),
                            contentType = ItemContentTypeAt(DefaultContentType, items),
                        ) { index ->
                            RecordItemContent(items, clipboard, selection, copied, selecting)(this, index)
                        }
                        // The clear controls are their own lazy item with a fixed key, so they
                        // scroll in after the last record.
                        item(key = "clear") {
                            Spacer(Modifier.height(24.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                ActionButton(
                                    text = when {
                                        !selectMode -> "清理记录"
                                        selection.value.isEmpty() -> "选择要删除的记录"
                                        else -> "删除所选（${selection.value.size}）"
                                    },
                                    onClick = {
                                        when {
                                            // The first press only enters select mode. With an
                                            // empty selection no branch matches, so the press does
                                            // nothing. Otherwise it raises the flag that shows the
                                            // dialog.
                                            !selectMode -> selectMode = true
                                            selection.value.isNotEmpty() -> confirmDelete = true
                                        }
                                    },
                                    primary = false,
                                )
                                if (selectMode) {
                                    // Cancel leaves select mode and also empties the selection, so
                                    // the next entry starts with nothing ticked.
                                    ActionButton("取消", onClick = remember {
                                        { selectMode = false; selection.value = emptySet() }
                                    }, primary = false)
                                }
                            }
                            Spacer(Modifier.height(40.dp))
                        }
                    }
                }
            }
        }
    }

    // 确认弹窗：只删所选，明确列出被删项（截断前 5 条）。
    if (confirmDelete) {
        // Names are rebuilt from the current selection on each recomposition and sorted so the
        // dialog lists them in a stable order.
        val names = selection.value.map { it.fileName }.sorted()
        DeleteConfirmDialog(
            names = names,
            onDismiss = { confirmDelete = false },
            onConfirm = remember(history) {
                {
                    // selection.value is read at click time, so the latest ticks are removed even
                    // though the lambda is remembered only on history. The selection is cleared
                    // only after removal; clearing it first would pass an empty set.
                    history.removeSelected(selection.value)
                    selection.value = emptySet()
                    selectMode = false
                    confirmDelete = false
                }
            },
        )
    }
}

/** 删除前确认：列出将被移除的记录，白底弹窗。 */
@Composable
private fun DeleteConfirmDialog(names: List<String>, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Dismissing by back press or an outside tap only hides the dialog. The selection and select
    // mode stay as they were.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 24.dp, vertical = 22.dp),
        ) {
            // A single name gets a singular title; any other count is shown as a number.
            Text(if (names.size == 1) "删除下载记录？" else "删除 ${names.size} 条下载记录？", color = ink, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            // At most five names are listed, each wrapped to two lines at most.
            names.take(5).forEach { name ->
                Text(name, color = muted, fontSize = 11.sp, fontFamily = techFont, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Past five, a summary gives the full total, e.g. seven names show five lines and then
            // "…等 7 条".
            if (names.size > 5) {
                Text("…等 ${names.size} 条", color = muted, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(8.dp))
            Text("删除后无法恢复，已下载到手机的文件不受影响。", color = muted, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(20.dp))
            Row(Modifier, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ActionButton("取消", onDismiss, primary = false)
                ActionButton("删除", onConfirm, primary = true)
            }
        }
    }
}

/**
 * 一行下载记录：细线分隔，点击交给调用方处理；长文本单行截断。
 */
@Composable
internal fun RecordRow(
    record: DownloadRecord,
    copiedHint: Boolean,
    selecting: Boolean,
    checked: Boolean,
    onClick: () -> Unit,
) {
    // The whole block, hairline included, is the click target; what a click does is left to
    // onClick.
    Column(Modifier.clickable(onClick = onClick)) {
        Hairline()
        Row(
            Modifier.fillMaxWidth().padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tick box appears only while selecting. When checked it is filled with ink and
            // marked; otherwise it has a muted outline on a transparent fill.
            if (selecting) {
                Box(
                    modifier = Modifier.size(18.dp).border(1.dp, if (checked) ink else muted)
                        .background(if (checked) ink else Color.Transparent),
                    contentAlignment = Alignment.Center,
                ) {
                    if (checked) Text("✓", color = Color.White, fontSize = 11.sp)
                }
                Spacer(Modifier.width(14.dp))
            }
            // Weight 1 lets the text column take the width the tick box and copy label leave, so
            // long names and URLs are cut with an ellipsis.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(record.fileName, color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                Text(record.url, color = muted, fontSize = 10.sp, fontFamily = techFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // 保存路径；为空或空白时整行不出。
                val savedPath = record.savedPath?.takeIf { it.isNotBlank() }
                if (savedPath != null) {
                    Text(savedPath, color = muted, fontSize = 10.sp, fontFamily = techFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The meta line joins the time, an optional size and an optional copied hint with
                // " · ".
                val meta = buildString {
                    append(formatTime(record.timestamp))
                    // Size is treated as bytes and shown in MB with one decimal, e.g. 1572864
                    // gives "1.5 MB". A size of zero or below is left out. format uses the default
                    // locale, so the decimal mark can vary.
                    if (record.size > 0) append(" · ").append("%.1f".format(record.size / 1024.0 / 1024.0)).append(" MB")
                    if (copiedHint) append(" · 已复制地址")
                }
                Text(meta, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            }
            // The copy label shows only outside select mode, where a click copies rather than
            // ticks.
            if (!selecting) {
                Spacer(Modifier.width(12.dp))
                Text("复制", color = muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * A new formatter is built on each call and prints month-day hour:minute in the default locale and
 * time zone.
 */
private fun formatTime(millis: Long): String =
    SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
