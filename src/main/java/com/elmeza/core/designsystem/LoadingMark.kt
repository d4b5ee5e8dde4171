/*
 * Draws a spinning loading arc. An infinite transition sweeps an angle from 0 to 360 degrees every
 * 900 ms, and the Canvas redraws a 260-degree arc starting at that angle, so the 100-degree gap
 * appears to rotate.
 */
package com.elmeza.core.designsystem

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A small spinning arc used as a loading indicator. Defaults to the app's `ink` color; the stroke
 * width is 12% of the smaller side of the drawing area.
 */
@Composable
fun LoadingMark(
  size: Dp = 16.dp,
  color: Color = ink,
  modifier: Modifier = Modifier,
) {
  val transition = rememberInfiniteTransition(label = "loading")
  // Linear easing with Restart makes the jump from 360 back to 0 invisible, because both angles
  // point the same way, so the spin runs at a steady 400 degrees per second.
  val angle by
    transition.animateFloat(
      initialValue = 0f,
      targetValue = 360f,
      animationSpec =
        infiniteRepeatable(
          animation = tween(durationMillis = 900, easing = LinearEasing),
          repeatMode = RepeatMode.Restart,
        ),
      label = "angle",
    )
  // The caller's modifier comes before size, so a size already set in the caller's modifier wins
  // over this one.
  Canvas(modifier.size(size)) {
    val strokeWidth = this.size.minDimension * 0.12f
    // The stroke is centered on the arc's path, so the arc box is inset by half the stroke on each
    // side to keep the stroke inside the canvas. For example, a 32 px canvas gives a 3.84 px
    // stroke and a 28.16 px box at offset 1.92.
    drawArc(
      color = color,
      startAngle = angle,
      sweepAngle = 260f,
      useCenter = false,
      topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
      size = Size(this.size.width - strokeWidth, this.size.height - strokeWidth),
      style = Stroke(width = strokeWidth),
    )
  }
}
