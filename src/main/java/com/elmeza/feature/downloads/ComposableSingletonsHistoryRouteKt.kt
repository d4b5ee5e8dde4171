package com.elmeza.feature.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.elmeza.core.designsystem.TopBarLabel

object `ComposableSingletons$HistoryRouteKt` {

  @Suppress("UNCHECKED_CAST")
  internal val `lambda$_830042301`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-830042301, false) { _: RowScope, composer: Composer, changed: Int ->
          sourceInformation(composer, "C84@3337L19:HistoryRoute.kt#8hka58")
          // The body runs when bit 0 of changed is set or bit 4 is clear. Otherwise skipToGroupEnd
          // keeps the earlier output.
          if (composer.shouldExecute(changed and 0b00000000000000000000000000010001 != 0b00000000000000000000000000010000, changed and 0b00000000000000000000000000000001)) {
              if (isTraceInProgress()) {
                  // The key matches the one given to composableLambdaInstance. Each
                  // traceEventStart is closed by the traceEventEnd below, under the same check.
                  traceEventStart(-830042301, changed, -1,
                      "com.elmeza.feature.downloads.ComposableSingletons\$HistoryRouteKt.lambda\$-830042301.<anonymous> (HistoryRoute.kt:84)")
              }
              TopBarLabel("下载管理", composer, 0b00000000000000000000000000000110)
              if (isTraceInProgress()) {
                  traceEventEnd()
              }
          } else {
              composer.skipToGroupEnd()
          }
      } as Function3<RowScope, Composer, Int, Unit>
}
