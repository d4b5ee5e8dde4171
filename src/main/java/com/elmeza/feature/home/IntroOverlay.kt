/*
 * Plays a one-time intro over a full-screen paper background and then calls onFinished. One
 * LaunchedEffect runs four Animatables in sequence. First the scale settles, then the alpha fades
 * in, then the wordmark's progress fills, and last a flight phase shrinks the wordmark, moves it
 * toward the top-start corner and fades it out. Alpha and scale are read inside the graphicsLayer
 * block, while flight is read during composition.
 */
package com.elmeza.feature.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.elmeza.core.designsystem.ProgressiveWordmark
import com.elmeza.core.designsystem.paper
import kotlinx.coroutines.delay
import androidx.compose.runtime.withFrameNanos

/**
 * Starting values that the first two phases animate up or down to 1.
 */
private const val StartAlpha = 0.32f
private const val StartScale = 1.08f
/**
 * Fraction of the settled size that remains when flight reaches 1.
 */
private const val LogoScale = 0.325f
/**
 * The durations in milliseconds run back to back, for 420 + 480 + 900 + 520 = 2320 ms after the
 * first frame.
 */
private const val ColorMillis = 480
private const val LoadingMillis = 900
private const val FlightMillis = 520
private const val ShrinkMillis = 420

@Composable
internal fun IntroOverlay(
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val alpha = remember { Animatable(StartAlpha) }
    val scale = remember { Animatable(StartScale) }
    val loadingProgress = remember { Animatable(0f) }
    val flightProgress = remember { Animatable(0f) }

    LaunchedEffect(Unit) {
        // Suspends until a frame is produced and then waits about one more frame, so the start
        // values are shown before the motion begins.
        withFrameNanos {}
        delay(16)
        // Each animateTo suspends until it completes, which keeps the phases strictly ordered. If
        // the effect is cancelled, onFinished is not reached.
        scale.animateTo(1f, tween(ShrinkMillis, easing = CubicBezierEasing(0.12f, 0.95f, 0.25f, 1f)))
        alpha.animateTo(1f, tween(ColorMillis, easing = CubicBezierEasing(0.2f, 0.8f, 0.25f, 1f)))
        loadingProgress.animateTo(1f, tween(LoadingMillis, easing = CubicBezierEasing(0.35f, 0f, 0.2f, 1f)))
        flightProgress.animateTo(1f, tween(FlightMillis, easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)))
        onFinished()
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(paper),
    ) {
        val density = LocalDensity.current
        val maxWidthPx = with(density) { maxWidth.toPx() }
        val maxHeightPx = with(density) { maxHeight.toPx() }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding(),
        ) {
            val flight = flightProgress.value
            ProgressiveWordmark(
                progress = { loadingProgress.value },
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = (-56).dp)
                    .graphicsLayer {
                        val appearAlpha = alpha.value
                        // Fades out only over the last quarter of the flight. For example, flight
                        // 0.875 gives a smoothStep of 0.5, which halves the alpha.
                        this.alpha = appearAlpha * (1f - smoothStep(0.75f, 1f, flight))
                        val appearScale = scale.value
                        // Shrinks towards LogoScale and moves to the top-start corner as the flight progresses
                        val finalScaleValue = appearScale * (1f - flight * (1f - LogoScale))
                        scaleX = finalScaleValue
                        scaleY = finalScaleValue
                        // At flight 1, the centre shifts left by half the outer width minus 34dp
                        // and up by half the outer height minus 31dp.
                        translationX = -(maxWidthPx / 2f - with(density) { 34.dp.toPx() }) * flight
                        translationY = -(maxHeightPx / 2f - with(density) { 31.dp.toPx() }) * flight
                    },
            )
        }
    }
}

private fun smoothStep(start: Float, end: Float, value: Float): Float {
    // Rescales value to 0..1 across start..end and clamps it, then applies 3x² − 2x³, which has a
    // zero slope at both ends.
    val x = ((value - start) / (end - start)).coerceIn(0f, 1f)
    return x * x * (3f - 2f * x)
}
