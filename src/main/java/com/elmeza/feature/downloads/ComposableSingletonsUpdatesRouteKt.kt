package com.elmeza.feature.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.elmeza.core.designsystem.TopBarLabel

object `ComposableSingletons$UpdatesRouteKt` {

  @Suppress("UNCHECKED_CAST")
  internal val `lambda$1509595046`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1509595046, false) { _: RowScope, composer: Composer, changed: Int ->
          sourceInformation(composer, "C121@4464L18:UpdatesRoute.kt#8hka58")
          // The body runs when bit 0 of changed is set or bit 4 is clear. Otherwise skipToGroupEnd
          // reuses what was composed before.
          if (composer.shouldExecute(changed and 0b00000000000000000000000000010001 != 0b00000000000000000000000000010000, changed and 0b00000000000000000000000000000001)) {
              if (isTraceInProgress()) {
                  // The key equals the composableLambdaInstance key. Every traceEventStart here is
                  // paired with the traceEventEnd after the label.
                  traceEventStart(1509595046, changed, -1,
                      "com.elmeza.feature.downloads.ComposableSingletons\$UpdatesRouteKt.lambda\$1509595046.<anonymous> (UpdatesRoute.kt:121)")
              }
              TopBarLabel("可更新", composer, 0b00000000000000000000000000000110)
              if (isTraceInProgress()) {
                  traceEventEnd()
              }
          } else {
              composer.skipToGroupEnd()
          }
      } as Function3<RowScope, Composer, Int, Unit>
}
