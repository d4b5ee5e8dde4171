package com.elmeza.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Hairline divider. */
@Composable
fun Hairline(modifier: Modifier = Modifier, color: Color = hairline) {
    Canvas(modifier.fillMaxWidth().height(1.dp)) {
        // The line sits at y = 0.5 so a 1-pixel stroke is centred in the 1.dp-tall canvas and not
        // half clipped at the top edge. strokeWidth is in pixels, so it stays one device pixel
        // thick at any density.
        drawLine(
            color = color,
            start = Offset(0f, 0.5f),
            end = Offset(size.width, 0.5f),
            strokeWidth = 1f,
        )
    }
}

/** Mono uppercase section/eyebrow label. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = muted,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = techFont,
        letterSpacing = 1.5.sp,
    )
}

/** Monogram chip — a single mono letter in a thin square. */
@Composable
fun Monogram(seed: String, modifier: Modifier = Modifier, size: Dp = 44.dp) {
    val letter = remember(seed) { monogramLetter(seed) }
    Box(
        modifier = modifier
            .size(size)
            .border(1.dp, ink.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is 40% of the chip side, so the default 44.dp gives 17.6.sp.
        Text(
            text = letter,
            color = ink,
            fontSize = (size.value * 0.40f).sp,
            fontWeight = FontWeight.Black,
            fontFamily = techFont,
            letterSpacing = 0.sp,
        )
    }
}

private fun monogramLetter(seed: String): String {
    val c = seed.trim().firstOrNull() ?: '?'
    // Only ASCII a–z is uppercased; accented or non-Latin letters and digits pass through
    // unchanged. An empty or all-whitespace seed shows '?'.
    return if (c in 'a'..'z') c.uppercaseChar().toString() else c.toString()
}

/**
 * Action button. `filled` = ink fill; otherwise an outlined utility button.
 * Always mono, tracked, square. Press state becomes a 100%↔55% opacity drop.
 */
@Composable
fun ActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    enabled: Boolean = true,
) {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Disabled is checked first, so 0.35 wins over the pressed value.
    val alpha = when {
        !enabled -> 0.35f
        pressed -> 0.55f
        else -> 1f
    }
    // Background, border and click area come before padding, so they cover the full width
    // including the 20.dp sides.
    Box(
        modifier = modifier
            .height(44.dp)
            .background(if (filled) ink.copy(alpha = alpha) else Color.Transparent)
            .then(if (filled) Modifier else Modifier.border(1.dp, ink.copy(alpha = alpha)))
            .clickable(
                interactionSource = source,
                indication = null, // no ripple — opacity is the feedback
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // On a filled button the label stays fully opaque; only the fill fades.
        Text(
            text = text,
            color = if (filled) paper else ink.copy(alpha = alpha),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = techFont,
            letterSpacing = 1.sp,
        )
    }
}
