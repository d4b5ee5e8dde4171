package com.elmeza.feature.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.elmeza.core.designsystem.ink
import com.elmeza.core.designsystem.muted
import com.elmeza.core.designsystem.techFont
import kotlin.math.roundToInt

// Row of home tabs with an animated indicator under the selected one.
@Composable
@Suppress("FunctionName")
private fun HomeTabs(tab: HomeTab, count: Int?, onSelect: (HomeTab) -> Unit) {
    // Center x of each tab in Row coordinates; empty until the first layout pass reports
    // positions.
    val positions = remember { mutableStateMapOf<HomeTab, Float>() }
    val underline = remember { Animatable(0f) }
    var initialized by remember { mutableStateOf(false) }

    val density = LocalDensity.current
    // Half of the 22dp indicator width.
    val gapPx = with(density) { 11.dp.toPx() }

    val selectedX = positions[tab]
    // Keyed on both values so a new target or the first snap restarts the effect.
    LaunchedEffect(selectedX, initialized) {
        // Nothing to move to before the selected tab has been measured.
        val target = selectedX ?: return@LaunchedEffect
        if (!initialized) {
            // Snap on first placement so the indicator doesn't slide in from 0.
            underline.snapTo(target)
            // This restarts the effect, which then animates to the same target and so doesn't
            // move.
            initialized = true
        } else {
            underline.animateTo(target, tween(240, easing = FastOutSlowInEasing))
        }
    }

    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HomeTab.entries.forEach { t ->
                val selected = t == tab
                // The underline Box below starts at the same x as this Row, so Row-relative
                // centers apply to it directly.
                Column(
                    modifier = Modifier
                        .clickable { onSelect(t) }
                        .onGloballyPositioned { coords ->
                            positions[t] = coords.positionInParent().x + coords.size.width / 2f
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        t.label,
                        color = if (selected) ink else muted,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(9.dp))
                }
            }
            // Pushes the count to the end of the row.
            Spacer(Modifier.weight(1f))
            if (count != null) {
                Text(
                    count.toString(),
                    color = muted,
                    fontFamily = techFont,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp),
        ) {
            Box(
                modifier = Modifier
                    .offset {
                        // Read in the layout phase, so each animation frame skips recomposition.
                        // Example: center 120px at density 2 gives 120 - 22 = 98px.
                        IntOffset((underline.value - gapPx).roundToInt(), 0)
                    }
                    .width(22.dp)
                    .height(2.dp)
                    .background(ink),
            )
        }
    }
    }
}
