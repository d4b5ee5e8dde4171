/*
 * Holds one composable lambda, created once and reused, that shows the top bar label.
 */
package com.elmeza.feature.search

import androidx.compose.runtime.Composable
import com.elmeza.core.designsystem.TopBarLabel

/**
 * Singleton composable lambda holder.
 */
internal object ComposableSingletonsSearchRouteKt {
  internal val topBarTitle: @Composable () -> Unit = {
      TopBarLabel("搜索")
  }
}
