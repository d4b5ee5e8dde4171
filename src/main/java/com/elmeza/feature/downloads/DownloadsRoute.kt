/*
 * A Compose screen lists install tasks that it collects from the InstallManager's state flow. A
 * one-shot effect flips a flag after the first composition, so the top bar and the body fade in at
 * their own delays. Each task becomes a TaskRow, which picks its status text, trailing labels,
 * cancel button and progress line from the task's state. Row clicks, the per-row cancel button and
 * the bar's cancel-all text are passed back to the manager as dismiss or cancel calls, using the
 * task id. The screen keeps no task state of its own.
 */
package com.elmeza.feature.downloads

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elmeza.core.designsystem.FadeIn
import com.elmeza.core.designsystem.FadeOrder
import com.elmeza.core.designsystem.Hairline
import com.elmeza.core.designsystem.Monogram
import com.elmeza.core.designsystem.PaperSurface
import com.elmeza.core.designsystem.TopBar
import com.elmeza.core.designsystem.TopBarLabel
import com.elmeza.core.designsystem.ink
import com.elmeza.core.designsystem.muted
import com.elmeza.core.designsystem.speedLabel
import com.elmeza.core.designsystem.techFont
import com.elmeza.core.install.InstallManager
import com.elmeza.core.install.InstallTask
import com.elmeza.core.install.TaskState
import com.elmeza.core.navigation.Navigator

/**
 * Downloads screen.
 *
 * When empty shows a placeholder; otherwise shows one row per task from
 * [InstallManager.tasks]. Download progress is drawn as a 1dp line from
 * 0 to progress × width. Rows never overlap: the title has maxLines=1 and
 * the status line maxLines=2, both ellipsized.
 */
@Composable
fun DownloadsRoute(
    installer: InstallManager,
    navigator: Navigator,
    modifier: Modifier = Modifier,
) {
    // Recomposes whenever the manager emits a new task list, so every label and row below tracks
    // the live flow.
    val tasks by installer.tasks.collectAsState()
    var revealed by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once per entry into composition; revealed starts false, so the
    // FadeIn blocks animate in rather than appearing already shown.
    LaunchedEffect(Unit) { revealed = true }
    PaperSurface(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
        ) {
            // The bar and the body share the revealed flag but use different FadeOrder delays, so
            // they appear one after the other.
            FadeIn(visible = revealed, delayMs = FadeOrder.BAR) {
                TopBar(onBack = { navigator.pop() }) {
                    // The cancel-all text is shown only while at least one task is probing or
                    // downloading; paused tasks alone do not bring it up.
                    val activeAny = tasks.any {
                        it.state == TaskState.PROBING || it.state == TaskState.DOWNLOADING
                    }
                    if (activeAny) {
                        Text(
                            text = "全部取消",
                            style = MaterialTheme.typography.labelSmall,
                            color = muted,
                            modifier = Modifier
                                .clickable { tasks.forEach { installer.cancel(it.id) } }
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    TopBarLabel("队列")
                }
            }
            FadeIn(visible = revealed, delayMs = FadeOrder.BODY) {
            if (tasks.isEmpty()) {
                Column(
                    modifier = Modifier
                        .padding(horizontal = 20.dp, vertical = 24.dp),
                ) {
                    Text(
                        text = "暂无下载",
                        style = MaterialTheme.typography.bodyMedium,
                        color = muted,
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying items by task id lets LazyColumn keep each row's state with its task
                    // when tasks are added, removed or reordered.
                    items(tasks, key = { it.id }) { task ->
                        TaskRow(
                            task = task,
                            onDismiss = {
                                if (task.state == TaskState.DONE || task.state == TaskState.FAILED) {
                                    installer.dismiss(task.id)
                                }
                            },
                            onCancel = { installer.cancel(task.id) },
                        )
                    }
                }
            }
            }
        }
    }
}

/**
 * Draws one task, with status text, trailing labels and an optional progress line, and reports
 * clicks through the two callbacks.
 */
@Composable
private fun TaskRow(
    task: InstallTask,
    onDismiss: () -> Unit,
    onCancel: () -> Unit,
) {
    // The progress line and the cancel button appear in the same two states, DOWNLOADING and
    // PAUSED.
    val showProgress = task.state == TaskState.DOWNLOADING || task.state == TaskState.PAUSED
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onDismiss() }
            .padding(horizontal = 20.dp),
    ) {
        Hairline()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Monogram(
                title = task.title,
            )
            Spacer(modifier = Modifier.width(14.dp))
            // Weight 1f lets the text column take the width left over after the monogram and
            // trailing labels, so long titles are ellipsized instead of pushing those labels off
            // the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = task.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A non-null task message takes priority; only without one does the row fall back
                // to the state's label.
                Text(
                    text = task.message ?: stateLabel(task),
                    style = MaterialTheme.typography.bodyMedium,
                    color = muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            // Right-side small labels: speed while active, then percent, ✓ when done, ! when failed.
            if (task.state == TaskState.DOWNLOADING || task.state == TaskState.VERIFYING) {
                val speed = speedLabel(task.speed)
                // When the formatted speed is empty, both the text and its spacer are skipped, so
                // no gap is left before the percent.
                if (speed.isNotEmpty()) {
                    Text(
                        text = speed,
                        fontSize = 10.sp,
                        fontFamily = techFont,
                        color = muted,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
            }
            // Always placed, even when percentLabel returns an empty string, as it does for
            // PROBING or INSTALLING.
            Text(
                text = percentLabel(task),
                fontSize = 10.sp,
                fontFamily = techFont,
                color = muted,
            )
            if (task.state == TaskState.DOWNLOADING || task.state == TaskState.PAUSED) {
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "\u00D7",
                    color = muted,
                    fontSize = 18.sp,
                    modifier = Modifier
                        .clickable { onCancel() }
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
        if (showProgress) {
            // The line is drawn under the row's content, inside the column's horizontal padding.
            ProgressLine(task.progress)
        }
    }
}

/** 1dp ink line on the row's bottom rule, sized by [progress] (clamped to 0f..1f). */
@Composable
private fun ProgressLine(progress: Float) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .padding(bottom = 1.dp),
    ) {
        // For example, with a canvas 300px wide and progress 0.5, the line runs from x=0 to x=150.
        val frac = progress.coerceIn(0f, 1f)
        drawLine(
            color = ink,
            start = androidx.compose.ui.geometry.Offset(0f, 0f),
            end = androidx.compose.ui.geometry.Offset(size.width * frac, 0f),
            strokeWidth = 1f,
        )
    }
}

/** Human label for a [TaskState] when the task has no message. */
private fun stateLabel(task: InstallTask): String = when (task.state) {
    // This when has no else, so adding a TaskState will not compile until it is given a label
    // here.
    TaskState.PROBING -> "测速中"
    TaskState.DOWNLOADING -> "下载中"
    TaskState.VERIFYING -> "校验中"
    TaskState.PAUSED -> "已暂停"
    TaskState.INSTALLING -> "安装中"
    TaskState.AWAITING_USER -> "等待系统确认"
    TaskState.DONE -> "已安装"
    TaskState.FAILED -> "失败"
}

/** Compact right-side label for a task's trailing column. */
private fun percentLabel(task: InstallTask): String = when (task.state) {
    TaskState.PROBING, TaskState.VERIFYING -> ""
    // toInt truncates rather than rounds, so progress 0.456 becomes 45.6 and is shown as "45%".
    // Progress is not clamped here, unlike ProgressLine.
    TaskState.DOWNLOADING, TaskState.PAUSED -> "${(task.progress * 100).toInt()}%"
    TaskState.DONE -> "\u2713"
    TaskState.FAILED -> "!"
    else -> ""
}
