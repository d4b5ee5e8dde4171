package com.elmeza.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elmeza.core.designsystem.ink
import com.elmeza.core.designsystem.muted

// Failed-state block: tells the user that the repository's release information
// could not be loaded.
@Composable
private fun FailedBlock(message: String) {
    Column(
        modifier = Modifier.padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("读不到这个仓库的发布信息", color = ink, style = MaterialTheme.typography.bodyLarge)
        // The caller's message sits between the fixed headline and the hint, muted so the headline
        // stays the most prominent line.
        Text(message, color = muted, style = MaterialTheme.typography.bodyMedium)
        // This hint is shown whatever the message says.
        Text("可能是镜像不通，或该仓库没有 Release。", color = muted, style = MaterialTheme.typography.bodyMedium)
    }
}
