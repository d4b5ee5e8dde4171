package com.elmeza.feature.detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elmeza.core.designsystem.Hairline
import com.elmeza.core.designsystem.ink
import com.elmeza.core.designsystem.muted
import com.elmeza.core.designsystem.techFont
import com.elmeza.core.install.InstallTask
import com.elmeza.core.install.TaskState
import com.elmeza.core.model.RepoCommit

/** 提交记录一行（sha + 信息 + 日期）。 */
@Composable
private fun CommitRow(commit: RepoCommit) {
    Column {
        Hairline()
        Row(
            Modifier.fillMaxWidth().padding(vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(commit.sha, color = muted, fontSize = 10.sp, fontFamily = techFont)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the message only the width left after sha and date, so a long
            // message is cut to one ellipsized line.
            Text(commit.message, color = ink, style = MaterialTheme.typography.bodyMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            // A null date shows as empty text.
            Text(commit.date ?: "", color = muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** 安装按钮文案 —— 随当前下载/安装任务状态变化。 */
private fun actionLabel(hasAsset: Boolean, task: InstallTask?): String {
    // A missing asset overrides any task state.
    if (!hasAsset) return "暂无可安装产物"
    // The when is an expression over a nullable enum, so adding a TaskState value won't compile
    // until it gets a label here; null means no task has started.
    return when (task?.state) {
        null -> "安装"
        // toInt truncates toward zero, so progress 0.999 shows 99% and only 1.0 shows 100%.
        TaskState.Downloading -> "暂停（${(task.progress * 100).toInt()}%）"
        TaskState.Paused -> "继续"
        TaskState.Probing -> "测速中…"
        TaskState.Verifying -> "校验中…"
        TaskState.Launching -> "安装中…"
        TaskState.AwaitingInstall -> "等待确认"
        TaskState.Success -> "已安装"
        TaskState.Error -> "重试"
    }
}

/** 发布信息行 —— 左 muted 标签 + 右值（ink）。 */
@Composable
private fun MetaRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = muted, style = MaterialTheme.typography.bodyMedium)
        // The weighted spacer pushes the value to the right edge.
        Spacer(Modifier.weight(1f))
        Text(value, color = ink, style = MaterialTheme.typography.bodyMedium)
    }
}
