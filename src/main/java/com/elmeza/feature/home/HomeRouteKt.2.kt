package com.elmeza.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.elmeza.core.designsystem.FadeIn
import com.elmeza.core.designsystem.Monogram
import com.elmeza.core.designsystem.muted
import com.elmeza.core.model.Project
import com.elmeza.core.navigation.Destination
import com.elmeza.core.navigation.Navigator

/**
 * The menu flag is cleared before the push, so the dropdown is already collapsed when this screen
 * is shown again.
 */
internal fun openAddRepo(navigator: Navigator, menuExpanded: MutableState<Boolean>) { setMenuExpanded(menuExpanded, false); navigator.push(Destination.AddRepo) }

internal fun openUpdates(navigator: Navigator, menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    navigator.push(Destination.Updates)
}

internal fun openHistory(navigator: Navigator, menuExpanded: MutableState<Boolean>) { setMenuExpanded(menuExpanded, false); navigator.push(Destination.History) }

internal fun openDownloads(navigator: Navigator, menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    navigator.push(Destination.Downloads)
}

internal fun openSettings(navigator: Navigator, menuExpanded: MutableState<Boolean>) { setMenuExpanded(menuExpanded, false); navigator.push(Destination.Settings) }

internal fun collapseMenu(menuExpanded: MutableState<Boolean>) { setMenuExpanded(menuExpanded, false) }

@Composable
private fun ProjectRow(
    project: Project,
    started: Boolean = true,
    rank: Int? = null,
    stars: Int? = null,
    onClick: () -> Unit,
) {
    Column(Modifier.clickable(onClick = onClick)) {
        HomeDividerFade(started)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (rank != null) {
                // padStart only pads and never truncates: rank 3 shows "03", 12 stays "12", and
                // 123 stays "123" within the same fixed 26dp width, which keeps the monograms
                // aligned.
                Text(rank.toString().padStart(2, '0'), Modifier.width(26.dp), fontFamily = FontFamily.Default, style = MaterialTheme.typography.labelSmall, color = muted)
                Spacer(Modifier.width(4.dp))
            }
            // The divider, monogram and stars share 140, while the summary and footer use 190 and
            // 240.
            FadeIn(started, 140) {
                Monogram(project.title)
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives this column all the leftover width, pushing the footer to the row's
            // end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                FadeIn(started, 140) { ProjectStars(project, stars) }
                // A blank summary adds no line at all, so the 3dp gap does not leave an empty
                // space under the stars.
                if (project.summary.isNotBlank()) {
                    FadeIn(started, 190) { ProjectSummary(project) }
                }
            }
            Spacer(Modifier.width(12.dp))
            FadeIn(started, 240) { ProjectFooter(project) }
        }
    }
}

// Separator above each row, faded in with the row's content.
@Composable
private fun HomeDividerFade(started: Boolean) {
    FadeIn(started, 140) { HorizontalDivider() }
}
