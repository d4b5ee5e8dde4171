package com.elmeza.core.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Wordmark typography sizes: the hero wordmark is prominent, the corner logo is a small mark.
private val HeroFontSize = 40.sp
private val LogoFontSize = 13.sp

/**
 * The brand wordmark that "wakes up" left-to-right as [progress] goes 0 → 1: a faint full [text]
 * underneath, with the bright part clipped to the left [progress] fraction of its width. Sits
 * top-aligned in its box. [progress] is a lambda so the per-frame clip reads it at draw time
 * without recomposing. Colours come from [ink].
 */
@Composable
fun ProgressiveWordmark(
    progress: () -> Float,
    modifier: Modifier = Modifier,
    text: String = "NEXT",
) {
    // Both Texts share one style and origin, so the bright copy lies exactly over the faint one.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Faint base word.
        Text(
            text = text,
            color = ink.copy(alpha = 0.16f),
            fontSize = HeroFontSize,
            fontWeight = FontWeight.Black,
            fontFamily = techFont,
            letterSpacing = 4.sp,
        )
        // Bright word, clipped to the left progress fraction — the wake-up sweep.
        Text(
            text = text,
            color = ink,
            fontSize = HeroFontSize,
            fontWeight = FontWeight.Black,
            fontFamily = techFont,
            letterSpacing = 4.sp,
            modifier = Modifier.drawWithContent {
                // Clamped so a progress outside 0..1 never clips past either edge; e.g. width
                // 200px at progress 0.25 reveals 50px.
                val revealed = size.width * progress().coerceIn(0f, 1f)
                clipRect(left = 0f, top = 0f, right = revealed, bottom = size.height) {
                    // Qualified receiver, because inside clipRect `this` is the plain DrawScope,
                    // which has no drawContent.
                    this@drawWithContent.drawContent()
                }
            },
        )
    }
}

/**
 * The small static "NEXT" corner logo that fades in by [progress] alpha. Pure content (no box),
 * colour from [ink].
 */
@Composable
fun CornerWordmark(
    progress: () -> Float,
    modifier: Modifier = Modifier,
    text: String = "NEXT",
) {
    // progress() is read during composition, so unlike the big wordmark's progress each change
    // recomposes this Text.
    Text(
        text = text,
        color = ink.copy(alpha = progress().coerceIn(0f, 1f)),
        fontSize = LogoFontSize,
        fontWeight = FontWeight.Black,
        fontFamily = techFont,
        letterSpacing = 2.sp,
        modifier = modifier,
    )
}
