package com.elmeza.core.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/**
 * A child that fades in when [visible] flips to true, optionally
 * after [delayMs], over [durationMillis].
 */
@Composable
fun FadeIn(
    visible: Boolean,
    delayMs: Int = 0,
    durationMillis: Int = 280,
    content: @Composable () -> Unit,
) {
    // The first target is the start value, so content composed with visible already true appears
    // without fading; false fades it out again.
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = durationMillis, delayMillis = delayMs),
        label = "fadeIn",
    )
    // Reading alpha inside the layer block avoids recomposing content each frame.
    Box(Modifier.graphicsLayer { this.alpha = alpha }) { content() }
}

/**
 * The same fade as [FadeIn], but returned as a raw alpha value instead of wrapping a composable.
 */
@Composable
fun fadeAlpha(visible: Boolean, delayMs: Int = 0, durationMillis: Int = 280): Float = animateFloatAsState(
    targetValue = if (visible) 1f else 0f,
    animationSpec = tween(durationMillis = durationMillis, delayMillis = delayMs),
    label = "fadeAlpha",
).value
