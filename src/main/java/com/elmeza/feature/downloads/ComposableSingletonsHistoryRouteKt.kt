package com.elmeza.feature.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.elmeza.core.designsystem.TopBarLabel

/**
 * Singleton composable lambda holder.
 */
internal object ComposableSingletonsHistoryRouteKt {
  /**
   * The RowScope receiver lets this title go into the top bar's row slot.
   */
  internal val topBarTitle: @Composable RowScope.() -> Unit = {
      TopBarLabel("下载管理")
  }
}
