package com.elmeza.feature.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.elmeza.core.designsystem.muted
import com.elmeza.core.model.Project

@Composable
private fun CopyMenu(project: Project) {
    val clip = LocalClipboardManager.current
    val context = LocalContext.current
    var expanded by remember { mutableStateOf(false) }

    fun copy(label: String, text: String) {
        clip.setText(AnnotatedString(text))
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
    }

    // The Box anchors the DropdownMenu to the label, so the menu opens at its top-left.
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
            DropdownMenuItem(
                text = { Text("项目名 + 仓库") },
                onClick = { copy("", "${project.title}（${project.repo}）"); expanded = false },
            )
        }
    }
}

@Composable
private fun LoadingBlock() {
    Column(
        modifier = Modifier.padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        com.elmeza.core.designsystem.SkeletonBlock(height = 12.dp, widthFraction = 0.32f)
        com.elmeza.core.designsystem.SkeletonBlock(height = 12.dp, widthFraction = 0.52f)
        // With spacedBy(14.dp) on both sides, this spacer makes a 14 + 12 + 14 = 40dp gap before
        // the wider rows.
        Spacer(Modifier.height(12.dp))
        repeat(3) {
            com.elmeza.core.designsystem.SkeletonBlock(height = 16.dp, widthFraction = 0.82f)
        }
    }
}
