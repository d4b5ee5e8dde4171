/*
 * Shared Compose building blocks for the paper-and-ink look: a hairline divider, labels, a letter
 * monogram, buttons, a search pill, a side drawer, a star mark and loading placeholders. Each
 * piece is stateless apart from the press tracking inside ActionButton, and callers pass in text
 * and click callbacks. Colors and the font come from package-level values such as ink, paper,
 * muted and techFont. SideDrawer draws nothing while closed, so the caller owns the open flag and
 * must clear it from onDismiss.
 */
package com.elmeza.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
    // The box is 1 dp tall, but strokeWidth is in pixels, so the drawn line is one physical pixel
    // thick; centering it at y = 0.5 makes it fill pixel row 0 exactly.
    Canvas(modifier.fillMaxWidth().height(1.dp)) {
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
fun Monogram(title: String, modifier: Modifier = Modifier, size: Dp = 44.dp) {
    // Keyed on title, so the letter is worked out again only when the title changes.
    val letter = remember(title) { monogramLetter(title) }
    Box(
        modifier = modifier
            .size(size)
            .border(1.dp, ink.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph scales with the chip: the default 44 dp gives 44 × 0.40 = 17.6 sp.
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

/**
 * Leading whitespace is trimmed and a blank seed yields "?"; only ASCII a–z is uppercased, so "
 * apple" gives "A" while "émile" keeps "é".
 */
private fun monogramLetter(seed: String): String {
    val c = seed.trim().firstOrNull() ?: '?'
    return if (c in 'a'..'z') c.uppercaseChar().toString() else c.toString()
}

/**
 * Action button. `primary` = ink fill; otherwise an outlined utility button.
 * Always mono, tracked, square. Press state becomes a 100%↔55% opacity drop.
 */
@Composable
fun ActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
) {
    // Remembered so one source lives across recompositions; clickable reports presses into it and
    // collectIsPressedAsState reads them back.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Disabled is checked first, so a disabled button stays at 0.35 even while it is pressed.
    val alpha = when {
        !enabled -> 0.35f
        pressed -> 0.55f
        else -> 1f
    }
    // A primary button fades its ink fill and has no border; an outlined one keeps a transparent
    // fill and fades its border. The padding comes after clickable, so the tap area covers the
    // whole 44 dp box.
    Box(
        modifier = modifier
            .height(44.dp)
            .background(if (primary) ink.copy(alpha = alpha) else Color.Transparent)
            .then(if (primary) Modifier else Modifier.border(1.dp, ink.copy(alpha = alpha)))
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
        // On a primary button the text stays opaque paper and only the fill behind it fades.
        Text(
            text = text,
            color = if (primary) paper else ink.copy(alpha = alpha),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = techFont,
            letterSpacing = 1.sp,
        )
    }
}

/** The paper-white page background every screen sits on. */
@Composable
fun PaperSurface(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // fillMaxSize is chained after the caller's modifier, so the surface always tries to take the
    // full space it is given.
    Surface(modifier = modifier.fillMaxSize(), color = paper, contentColor = ink, content = content)
}

/** Height and shape of the search pill; the search screen's field uses the same. */
val searchPillHeight = 44.dp
/**
 * Fifty percent corners give fully round ends at any height.
 */
val searchPillShape = RoundedCornerShape(percent = 50)

/** The search pill on Home: a grey capsule with a hint [text]; a tap calls [onClick]. */
@Composable
fun SearchPill(text: String, onClick: () -> Unit) {
    // Clipping before background and clickable keeps both the grey fill and the ripple inside the
    // capsule.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(searchPillHeight)
            .clip(searchPillShape)
            .background(field)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(text, color = muted, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp))
    }
}

/** Side drawer over the whole screen: a scrim that calls [onDismiss] and a paper panel. */
@Composable
fun SideDrawer(open: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Returning early leaves no scrim and no panel in the layout while closed.
    if (!open) return
    Box(Modifier.fillMaxSize()) {
        // The scrim is laid out first, so the panel is drawn over it; a tap on the dimmed area
        // calls onDismiss with no ripple.
        Box(
            Modifier
                .fillMaxSize()
                .background(ink.copy(alpha = 0.25f))
                .clickable(interactionSource = null, indication = null, onClick = onDismiss),
        )
        // The panel sits on the end edge. statusBarsPadding follows the background, so the paper
        // reaches up under the status bar while the content starts below it.
        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .fillMaxHeight()
                .width(280.dp)
                .background(paper)
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            content = content,
        )
    }
}

/** One drawer entry: [text] in a full-width row; a tap calls [onClick]. */
@Composable
fun DrawerItem(text: String, onClick: () -> Unit) {
    // clickable comes before the padding, so the 14 dp above and below the text also count as part
    // of the tap target.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 14.dp),
        color = ink,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** The yellow star before a star count. */
@Composable
fun StarMark(size: Dp) {
    // A null contentDescription makes the icon decorative, so accessibility services skip it.
    Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(size), tint = StarYellow)
}

/** A grey placeholder bar [height] tall and [widthFraction] of the width wide, shown while loading. */
@Composable
fun SkeletonBlock(height: Dp, widthFraction: Float) {
    // widthFraction goes to fillMaxWidth, so 0.6f draws a bar 60% of the available width.
    Box(Modifier.fillMaxWidth(widthFraction).height(height).background(SkeletonGray))
}
