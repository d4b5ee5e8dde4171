/*
 * Holds one top-level composable lambda that draws a Hairline for reuse.
 */
package com.elmeza.feature.home

import androidx.compose.runtime.Composable
import com.elmeza.core.designsystem.Hairline

val homeHairline: @Composable () -> Unit = { Hairline() }
