package com.elmeza.core.designsystem

import androidx.compose.ui.graphics.Color

/** The fixed palette. */

/** #1D1D1F. */
val ink = Color(0xFF1D1D1F)

/** #FFFFFF. */
val paper = Color(0xFFFFFFFF)

/** #6E6E73. */
val muted = Color(0xFF6E6E73)

/** #E5E5E7. */
val hairline = Color(0xFFE5E5E7)

/** #F6F6F7. */
val Veil = Color(0xFFF6F6F7)

/** #F1F1F3. */
val field = Color(0xFFF1F1F3)

/** #E8E8EA. */
val SkeletonGray = Color(0xFFE8E8EA)

/** #F5A623. */
val StarYellow = Color(0xFFF5A623)
