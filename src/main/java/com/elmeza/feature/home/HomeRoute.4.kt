package com.elmeza.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeza.core.designsystem.Ink
import com.elmeza.core.designsystem.Muted
import com.elmeza.core.designsystem.StarMark
import com.elmeza.core.designsystem.StarYellow
import com.elmeza.core.model.Project
import com.elmeza.core.model.label

@Composable
private fun projectRowTitle(p: Project, stars: Int?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight without fill lets a long title shrink and ellipsize so the star count stays
        // visible, while a short title keeps its own width and the stars sit right after it.
        Text(
            p.title,
            modifier = Modifier.weight(1f, fill = false),
            color = Ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium,
        )
        // A null or non-positive count hides the spacers too, so the title carries no trailing
        // gap.
        if (stars != null && stars > 0) {
            Spacer(Modifier.width(8.dp))
            StarMark(size = 11.dp)
            Spacer(Modifier.width(4.dp))
            Text(
                "$stars",
                color = StarYellow,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun projectRowSummary(p: Project) {
    Text(
        p.summary,
        color = Muted,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun projectRowKind(p: Project) {
    Text(p.kind.label, color = Muted, style = MaterialTheme.typography.labelSmall)
}

/** Compact `kind ▾` control; tapping it opens a dropdown menu of kinds beneath it. */
@Composable
private fun KindFilterButton(selected: KindFilter, onSelect: (KindFilter) -> Unit) {
    // Open state lives only in this composition and starts closed whenever the button re-enters
    // it.
    var open by remember { mutableStateOf(false) }
    // The Box is the anchor the menu opens beneath; the menu is not part of the Row's layout.
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier =
            Modifier
                .clickable { open = true }
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(selected.label, color = Ink, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.width(4.dp))
            Text("\u25be", color = Muted, style = MaterialTheme.typography.labelSmall)
        }
        // Dismissing by tapping outside or pressing back closes the menu without calling onSelect,
        // so the filter stays unchanged.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Items follow the declaration order of KindFilter; the selected one is marked only by
            // colour.
            KindFilter.entries.forEach { kind ->
                DropdownMenuItem(
                    text = {
                        Text(
                            kind.label,
                            color = if (kind == selected) Ink else Muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    },
                    onClick = {
                        onSelect(kind)
                        open = false
                    },
                )
            }
        }
    }
}
