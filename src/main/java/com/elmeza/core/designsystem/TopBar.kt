/*
 * Builds the shared screen header row and its menu button. TopBar lays out an optional back
 * control, the corner mark held at full progress, and a weighted spacer that pushes the title and
 * trailing slots against the right padding. TopBarLabel gives text for those slots a muted small
 * style. MenuButton draws three lines on a Canvas and fades them while its own interaction source
 * reports a press.
 */
package com.elmeza.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 全应用各屏头部的统一栏：[← 返回（可选）][左角标识][弹性空白][右侧可选内容]。
 *
 * 返回键的不透明度由 [backAlpha] 驱动，左角标识的横向偏移由 [wordmarkOffsetX] 驱动。
 */
/** 默认的屏边横向内缩。 */
private val TopBarHorizontalPadding = 20.dp
private val TopBarVerticalPadding = 14.dp
/**
 * Shared by the back box and the menu button, so both touch targets are 40dp square.
 */
private val IconTouchSize = 40.dp

@Composable
fun TopBar(
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    horizontalPadding: Dp = TopBarHorizontalPadding,
    /** 左角标识的横向偏移。 */
    wordmarkOffsetX: Dp = 0.dp,
    /** 返回键的不透明度。 */
    backAlpha: Float = 1f,
    /** 右侧可选标题，排在 [trailing] 之前。 */
    title: @Composable RowScope.() -> Unit = {},
    /** 右侧可选内容。 */
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding, vertical = TopBarVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null onBack, neither the back box nor its 4dp gap is laid out, so the mark starts
        // at the padded edge.
        if (onBack != null) {
            // The alpha only fades drawing, so the box keeps its size and still takes taps even at
            // alpha 0.
            Box(
                modifier = Modifier
                    .size(IconTouchSize)
                    .graphicsLayer { alpha = backAlpha }
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "←",
                    color = ink,
                    fontSize = 16.sp,
                    fontFamily = techFont,
                )
            }
            Spacer(Modifier.width(4.dp))
        }
        // Offset moves the mark without changing its measured width, so the spacer and right-hand
        // slots stay put.
        Box(
            modifier = Modifier.offset(x = wordmarkOffsetX),
        ) {
            /* 顶栏的角标识始终完整显示。 */
            CornerWordmark(
                progress = { 1f },
            )
        }
        // Takes all leftover width, so title and trailing sit flush right.
        Spacer(Modifier.weight(1f))
        title()
        trailing()
    }
}

@Composable
fun TopBarLabel(text: String) {
    Text(
        text = text,
        color = muted,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** 菜单入口：三条横线，按下时变淡。 */
@Composable
fun MenuButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Remembered so the press state survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // With indication null there is no ripple; the fade below is the only press feedback, and the
    // semantics label stands in for the text the canvas lacks.
    Box(
        modifier = modifier
            .size(IconTouchSize)
            .clickable(interactionSource = interactionSource, indication = null, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "菜单" },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(width = 22.dp, height = 14.dp)) {
            val stroke = 2.dp.toPx()
            // A stroke of width w centred on y reaches w/2 each side, so this inset keeps lines
            // and round caps inside the canvas.
            val inset = stroke / 2f
            val lineAlpha = if (pressed) 0.40f else 1f
            // With height 14dp and stroke 2dp, y is 1dp, 7dp and 13dp for index 0, 1 and 2.
            repeat(3) { index ->
                val y = inset + (size.height - stroke) * (index / 2f)
                drawLine(ink.copy(alpha = lineAlpha), Offset(inset, y), Offset(size.width - inset, y), stroke, StrokeCap.Round)
            }
        }
    }
}
