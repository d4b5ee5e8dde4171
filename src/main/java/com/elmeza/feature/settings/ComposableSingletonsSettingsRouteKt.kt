/*
 * Holds one composable lambda, created once, that draws the top bar label; its RowScope receiver
 * requires a row scope caller.
 */
package com.elmeza.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.elmeza.core.designsystem.TopBarLabel

/**
 * Singleton composable lambda holder.
 */
internal object ComposableSingletonsSettingsRouteKt {
  internal val topBarTitle: @Composable RowScope.() -> Unit = {
      TopBarLabel("设置")
  }
}
