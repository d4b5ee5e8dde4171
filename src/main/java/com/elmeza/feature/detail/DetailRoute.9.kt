package com.elmeza.feature.detail

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import com.elmeza.core.model.ArtifactKind
import com.elmeza.core.model.Asset
import com.elmeza.core.model.Project

@Composable
private fun AssetRow(
    asset: Asset,
    highlighted: Boolean,
    badge: String? = null,
    action: String? = null,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row draws its separator above itself.
        Hairline()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted name takes the remaining width, so the badge, size and action stay at
            // the right edge while a long name is cut to one line with an ellipsis.
            Text(
                asset.name,
                color = if (highlighted) ink else muted,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (badge != null) {
                Spacer(Modifier.width(10.dp))
                Text(badge, color = ink, fontFamily = techFont, fontSize = 9.sp, letterSpacing = 1.sp)
            }
            // A size of zero or less hides the size label. formatSize also returns an empty string
            // for those values.
            if (asset.size > 0) {
                Spacer(Modifier.width(12.dp))
                Text(formatSize(asset.size), color = muted, fontFamily = techFont, fontSize = 10.sp)
            }
            Spacer(Modifier.width(14.dp))
            // With no action, the default download label is shown in ink. A custom action is shown
            // muted.
            Text(
                action ?: "下载",
                color = if (action == null) ink else muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

private fun formatSize(bytes: Long): String {
    if (bytes <= 0L) return ""
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    // Sizes from 1,048,576 bytes up show as MB, e.g. 2,621,440 → "2.5 MB"; smaller ones as whole
    // KB, e.g. 512,000 → "500 KB". The decimal separator follows the default locale.
    return if (mb >= 1) "%.1f MB".format(mb) else "%.0f KB".format(kb)
}

/** 在系统浏览器 / 对应 App 中打开链接。 */
fun openUrl(context: Context, url: String) {
    try {
        // NEW_TASK lets this start from a non-Activity context. If no app can handle the URL, the
        // exception is dropped and nothing opens.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {}
}

private fun copyToClipboard(context: Context, text: String) {
    // If the service is not a ClipboardManager, the function returns without copying.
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
            line.removePrefix("#").trim()
                .replace(Regex("""\[([^\]]+)]\([^)]*\)"""), "$1") // 链接→文字；徽章整体已被上面丢弃
                .replace("**", "")
                .replace(Regex("`{1,3}"), "")
                .replace(Regex("<[^>]+>"), "") // 去剩余内联 HTML
        }
        .filterNot { it.isBlank() }
        .joinToString("\n")
        .let { if (it.length <= limit) it else it.take(limit) + "…" }

// 源码压缩包（zip / tar.gz）作为 kind=OTHER 的 Asset 返回；tag 为空时没有。
private fun sourceArchives(project: Project, tag: String): List<Asset> =
    if (tag.isBlank()) emptyList() else {
        // The repo is expected as "owner/name", and the file name uses the part after the slash.
        // Without a slash, substringAfter returns the whole repo string.
        val base = "https://github.com/${project.repo}/archive/refs/tags/$tag"
        listOf(
            Asset(name = "${project.repo.substringAfter('/')}-$tag.zip", url = "$base.zip", kind = ArtifactKind.OTHER),
            Asset(name = "${project.repo.substringAfter('/')}-$tag.tar.gz", url = "$base.tar.gz", kind = ArtifactKind.OTHER),
        )
    }
